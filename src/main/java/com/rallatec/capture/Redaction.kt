package com.rallatec.capture

/**
 * Recognises lock-screen placeholder notifications such as "Sensitive notification content hidden".
 * These carry no transaction data.
 */
object Redaction {
    /**
     * Longer text counts as real content even when it contains a placeholder phrase.
     */
    private const val MAX_PLACEHOLDER_LENGTH = 80

    val PLACEHOLDERS = listOf(
        "sensitive notification content hidden",
        "notification content hidden",
        "content hidden",
    )

    /**
     * True when the notification content is only the lock-screen privacy placeholder. The text and
     * big text are checked; the title is used only when both are blank.
     */
    fun isHidden(title: String?, text: String?, bigText: String?): Boolean {
        var content = listOfNotNull(text, bigText).map { it.trim() }.filter { it.isNotEmpty() }
        if (content.isEmpty()) {
            // The title is only a fallback, so a placeholder title over real text is not treated
            // as hidden.
            content = listOfNotNull(title).map { it.trim() }.filter { it.isNotEmpty() }
        }
        // With nothing to judge, the result is false.
        if (content.isEmpty()) return false
        return content.all { isPlaceholder(it) }
    }

    private fun isPlaceholder(part: String): Boolean {
        val lowered = part.lowercase()
        // This is a substring match, and "content hidden" alone already covers the longer entries.
        return lowered.length <= MAX_PLACEHOLDER_LENGTH && PLACEHOLDERS.any { it in lowered }
    }
}
