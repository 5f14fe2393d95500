package com.rallatec.nativeextras

/**
 * What the widget shows in its text lines.
 */
data class WidgetView(
    /** The headline text. Null when the line should be omitted entirely. */
    val headline: String?,
    /** The detail text, or null when there is none. */
    val detail: String?,
    /** The last-updated text, or null when there is none. */
    val lastUpdated: String?,
) {
    /** True when there is a headline to show. */
    val showsFigure: Boolean get() = headline != null

    /** Second line under the headline: the last-updated text, else the detail. */
    val secondLine: String? get() = lastUpdated ?: detail
}
