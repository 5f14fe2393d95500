/*
 * Maps each content status to its wire string; fromWire needs an exact, case-sensitive match and
 * throws IllegalArgumentException otherwise.
 */
package com.rallatec.capture

enum class ContentStatus(val wire: String) {
    OK("ok"),
    CONTENT_HIDDEN_BY_ANDROID("contentHiddenByAndroid");

    companion object {
        fun fromWire(value: String): ContentStatus =
            entries.firstOrNull { it.wire == value }
                ?: throw IllegalArgumentException("Unknown status")
    }
}
