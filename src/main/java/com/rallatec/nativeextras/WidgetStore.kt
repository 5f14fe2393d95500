/*
 * Saves widget state to a private preferences file and reads it back; write stores whatever
 * data.kept() returns, and read rebuilds a WidgetData, with missing flags read as false and
 * missing text or time as null.
 */
package com.rallatec.nativeextras

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists [WidgetData] in a [SharedPreferences] file.
 */
class WidgetStore(context: Context) {

    /**
     * Only the application context is kept, not the context passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The contains check makes an absent timestamp read as null rather than 0.
     */
    fun read(): WidgetData = WidgetData(
        signedIn = prefs.getBoolean(SIGNED_IN, false),
        showAmounts = prefs.getBoolean(SHOW_AMOUNTS, false),
        headline = prefs.getString(HEADLINE, null),
        detail = prefs.getString(DETAIL, null),
        updatedAt = if (prefs.contains(UPDATED_AT)) prefs.getLong(UPDATED_AT, 0L) else null,
    )

    fun write(data: WidgetData) {
        val kept = data.kept()
        // All edits go through one apply(), which saves in the background without blocking.
        prefs.edit().apply {
            putBoolean(SIGNED_IN, kept.signedIn)
            putBoolean(SHOW_AMOUNTS, kept.showAmounts)
            // A null field removes its key, so the next read returns null again.
            if (kept.headline != null) putString(HEADLINE, kept.headline) else remove(HEADLINE)
            if (kept.detail != null) putString(DETAIL, kept.detail) else remove(DETAIL)
            if (kept.updatedAt != null) putLong(UPDATED_AT, kept.updatedAt) else remove(UPDATED_AT)
        }.apply()
    }

    companion object {
        private const val FILE = "rallatec_widget"
        private const val SIGNED_IN = "signedIn"
        private const val SHOW_AMOUNTS = "showAmounts"
        private const val HEADLINE = "headline"
        private const val DETAIL = "detail"
        private const val UPDATED_AT = "updatedAt"
    }
}
