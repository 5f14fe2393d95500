package com.rallatec.nativeextras

// How an unlock request ends, with the word each outcome is reported as.
enum class UnlockOutcome(val wire: String) {
    /**
     * Wire words are separate from constant names, so renaming a constant keeps its reported word.
     */
    OK("ok"),
    CANCELED("canceled"),
    LOCKOUT("lockout"),
    UNAVAILABLE("unavailable"),
    FAILED("failed")
}
