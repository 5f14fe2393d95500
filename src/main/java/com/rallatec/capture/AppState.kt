package com.rallatec.capture

/**
 * Whether the app is in the foreground. Written and read from different
 * threads, hence `@Volatile`.
 */
object AppState {
    /**
     * Volatile makes each write visible to other threads, but a read followed by a write is not
     * atomic.
     */
    @Volatile
    var inForeground: Boolean = false
}
