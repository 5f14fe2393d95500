package com.rallatec.nativeextras

// The widget's snapshot. Every field defaults to the nothing-published shape.
data class WidgetData(
    val signedIn: Boolean = false,
    val showAmounts: Boolean = false,
    val headline: String? = null,
    val detail: String? = null,
    val updatedAt: Long? = null
) {
    // Applies the privacy rules on the way out, so they hold no matter what a
    // writer handed over: amounts only for a signed-in opted-in user, and a
    // figure worth showing. Anything short of that drops the figures.
    fun kept(): WidgetData {
        // A blank headline drops the figures even for a signed-in, opted-in user. All three fields
        // clear together.
        val safe = signedIn && showAmounts && !headline.isNullOrBlank()
        return if (safe) this else copy(
            headline = null,
            detail = null,
            updatedAt = null
        )
    }
}
