package com.rallatec.capture

/**
 * The possible outcomes of a capture attempt, each deliberately distinct.
 */
sealed interface CaptureOutcome {
    /** Filtered out by allowlist. Intentional and silent, so never an error. */
    data object NotAllowed : CaptureOutcome

    /**
     * Allowed, but not a transaction (a balance alert, a login code, a
     * marketing message). Also silent.
     */
    data object Ignored : CaptureOutcome

    /** Queued for review (pending). */
    class Stored(val item: CapturedItem, val queued: Int) : CaptureOutcome

    /** Already captured; nothing new was added. Not an error. */
    class Duplicate(val item: CapturedItem) : CaptureOutcome

    /** A genuine failure worth diagnosing; [code] is a stable identifier. */
    class Failed(val code: String) : CaptureOutcome

    /** Dropped, carrying the filter's [verdict] as the reason. */
    class Dropped(val verdict: FilterVerdict) : CaptureOutcome
}
