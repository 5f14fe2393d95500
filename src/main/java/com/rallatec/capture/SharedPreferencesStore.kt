/*
 * Backs `KeyValueStore` with a private `SharedPreferences` file. Reads return the given default,
 * or null for strings, when the key is absent. Each write applies its own edit: memory updates at
 * once, and the disk write happens in the background.
 */
package com.rallatec.capture

import android.content.Context
import android.content.SharedPreferences

/** A [KeyValueStore] over the app's own [SharedPreferences] file for capture. */
class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    override fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    override fun remove(key: String) = prefs.edit().remove(key).apply()

    companion object {
        // Settings live under this file name, so renaming it would leave values saved under the
        // old name unread.
        private const val FILE = "rallatec_capture"

        /** The application context's file, so the store never holds an Activity. */
        fun of(context: Context): SharedPreferencesStore =
            SharedPreferencesStore(context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE))
    }
}
