package com.rallatec.capture

/**
 * The user's consent for automatic capture: the allowed app packages and
 * message senders.
 *
 * [includeDefaultSmsApp] controls whether messages in the device's default
 * SMS inbox may be read.
 */
data class Allowlists(
    val packages: Set<String> = emptySet(),
    val senders: Set<String> = emptySet(),
    /** Whether messages in the platform's default SMS inbox may be read. */
    val includeDefaultSmsApp: Boolean = true,
) {
    /**
     * In sanitize the cap applies after trimming, filtering and de-duplication, so MAX_ENTRIES
     * counts only kept entries in input order. For example, 250 inputs with 30 malformed or
     * repeated keep the first 200 of the remaining 220. For senders, the first spelling seen wins
     * for each normalised form.
     */
    companion object {
        /** Upper bound on the entries kept per list. */
        const val MAX_ENTRIES = 200
        /**
         * Entries longer than this after trimming are dropped by sanitize, not truncated.
         */
        const val MAX_ENTRY_LENGTH = 64

        // Something shaped like an application id. Deliberately loose, but it
        // rejects whitespace, control characters and single-segment names.
        private val PACKAGE_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+\$")

        /**
         * Builds a clean instance from externally-sourced values. Trims
         * entries, drops malformed ones and duplicates, and enforces the
         * size cap.
         */
        fun sanitize(
            packages: Collection<String>,
            senders: Collection<String>,
            includeDefaultSmsApp: Boolean,
        ): Allowlists = Allowlists(
            packages = packages
                .asSequence()
                .map { it.trim() }
                .filter { it.length <= MAX_ENTRY_LENGTH && PACKAGE_PATTERN.matches(it) }
                .distinct()
                .take(MAX_ENTRIES)
                .toSet(),
            senders = senders
                .asSequence()
                .map { it.trim() }
                // A sender must have *some* identity — do not keep a row that
                // normalises to nothing and can therefore never match.
                .filter { it.isNotEmpty() && it.length <= MAX_ENTRY_LENGTH }
                .filter { SenderMatcher.normalise(it).isNotEmpty() }
                .distinctBy { SenderMatcher.normalise(it) }
                .take(MAX_ENTRIES)
                .toSet(),
            includeDefaultSmsApp = includeDefaultSmsApp,
        )
    }
}
