package com.rallatec.nativeextras

/**
 * Measures how long the app was away between [left] and [takeAway].
 *
 * [prompting] is raised while RallaTec itself is showing its unlock
 * prompt; leaving during that time is not recorded.
 */
class AwayClock(private val now: () -> Long) {
    private var leftAt: Long? = null

    @Volatile
    var prompting: Boolean = false

    @Synchronized
    fun left() {
        // Leaving during a prompt keeps the earlier mark (or none), so the prompt's own pause
        // never starts an away period.
        if (!prompting) leftAt = now()
    }

    /** Milliseconds away since the matching [left], if any. Consumes the mark. */
    @Synchronized
    fun takeAway(): Long? {
        val start = leftAt ?: return null
        leftAt = null
        // Clamped so a clock stepping backwards gives 0, not a negative time.
        return (now() - start).coerceAtLeast(0)
    }
}
