package com.rallatec.nativeextras

// What the widget shows, decided from a snapshot. A view with no headline is
// the blank state; a figure older than STALE_AFTER_MS gets a last-updated line.
object WidgetContent {
    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    const val STALE_AFTER_MS = 24L * 60 * 60 * 1000

    // A reported minimum height from 1 up to below this uses the compact
    // layout; 0 means no height was reported.
    const val COMPACT_BELOW_HEIGHT_DP = 100

    fun decide(
        data: WidgetData,
        nowMs: Long,
        lastUpdatedWords: (Long) -> String
    ): WidgetView {
        val shown = data.kept()
        if (shown.headline == null) {
            return WidgetView(null, null, null)
        }
        val updatedAt = shown.updatedAt
        // A figure exactly 24 hours old is not yet stale, and one with no time never is.
        val stale = updatedAt != null && nowMs - updatedAt > STALE_AFTER_MS
        // A blank detail is shown as no detail.
        return WidgetView(
            shown.headline,
            shown.detail?.ifBlank { null },
            if (stale) lastUpdatedWords(updatedAt!!) else null
        )
    }

    fun isCompact(minHeightDp: Int): Boolean = minHeightDp in 1 until COMPACT_BELOW_HEIGHT_DP
}
