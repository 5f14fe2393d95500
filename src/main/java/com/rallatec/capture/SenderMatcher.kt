package com.rallatec.capture

/**
 * Matches an SMS sender against an allowlist of senders. Comparison is done on a normalised form —
 * lowercase letters and digits only — so differences in case or punctuation do not matter.
 */
object SenderMatcher {

    /**
     * For example, "AX-BANK1" and "ax bank1" both become "axbank1".
     */
    fun normalise(sender: String): String =
        sender.lowercase().filter { it.isLetterOrDigit() }

    fun matches(sender: String?, allowed: Collection<String>): Boolean {
        if (sender == null || allowed.isEmpty()) return false
        val target = normalise(sender)
        // A sender made only of punctuation never matches, even an allowlist entry that also
        // normalises to empty.
        if (target.isEmpty()) return false
        return allowed.any { normalise(it) == target }
    }

    /**
     * Package names are compared exactly, without normalising.
     */
    fun matchesPackage(packageName: String?, allowed: Collection<String>): Boolean =
        packageName != null && packageName in allowed
}
