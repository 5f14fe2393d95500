package com.rallatec.capture

/** The small key-value persistence that [CaptureSettings] keeps everything in. */
interface KeyValueStore {
    /** Null when nothing is stored under [key]. */
    fun getString(key: String): String?

    fun putString(key: String, value: String)

    fun getBoolean(key: String, default: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)

    fun getLong(key: String, default: Long): Long

    fun putLong(key: String, value: Long)

    fun remove(key: String)
}
