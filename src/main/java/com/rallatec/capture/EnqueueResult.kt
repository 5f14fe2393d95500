package com.rallatec.capture

/** Outcome of enqueueing one item. */
enum class EnqueueResult {
    /** Newly stored. */
    ADDED,
    /** Already queued. */
    DUPLICATE,
}
