package com.rallatec.capture

import java.util.UUID

import org.json.JSONArray

/**
 * Persisted capture settings: per-channel allowlists, content-free counters,
 * the review-reminder switch, the capture device id and the owner id, all kept
 * in a [KeyValueStore].
 *
 * The capture [deviceId] is generated once and reused; by default it is a
 * random UUID. The [ownerId] is only stored here, not checked.
 */
class CaptureSettings(
    private val store: KeyValueStore,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // ── Allowlists (capture-only predicates) ─────────────────────────────────

    var allowlists: Allowlists
        get() = Allowlists(
            packages = readSet(KEY_PACKAGES),
            senders = readSet(KEY_SENDERS),
            includeDefaultSmsApp = store.getBoolean(KEY_INCLUDE_SMS_APP, true),
        )
        set(value) {
            // Both allowlists are stored as JSON array strings, which readSet parses back. Set
            // order is not kept across a save and load.
            store.putString(KEY_PACKAGES, JSONArray(value.packages.toList()).toString())
            store.putString(KEY_SENDERS, JSONArray(value.senders.toList()).toString())
            store.putBoolean(KEY_INCLUDE_SMS_APP, value.includeDefaultSmsApp)
        }

    // ── Review-reminder opt-in (default on) ─────────────────────────────────

    var reviewReminder: Boolean
        get() = store.getBoolean(KEY_REMINDER, true)
        set(value) = store.putBoolean(KEY_REMINDER, value)

    // ── Capture device id ────────────────────────────────────────────────────

    /** The capture-only install id, created on first use and then stable. */
    val deviceId: String
        @Synchronized get() {
        // Only the first call generates an id; later calls return the stored one, even if newId
        // would differ.
        store.getString(KEY_DEVICE_ID)?.let { return it }
        val created = newId()
        store.putString(KEY_DEVICE_ID, created)
        return created
    }

    // ── Capture session ownership ───────────────────────────────────────────

    /**
     * The session that currently owns the persisted buffer. Setting null or a
     * blank value removes it.
     */
    var ownerId: String?
        get() = store.getString(KEY_OWNER)
        set(value) {
            // A blank owner is removed, not stored, so the getter never returns a blank value set
            // here.
            if (value.isNullOrBlank()) store.remove(KEY_OWNER) else store.putString(KEY_OWNER, value)
        }

    // ── Dropped / failed counts (content-free diagnostics) ──────────────────

    val droppedUnsent: Int
        get() = store.getLong(KEY_DROPPED, 0L).toInt()

    // A stored time of 0 or less reads as null, the same as none recorded.
    val lastDroppedAt: Long?
        get() = store.getLong(KEY_DROPPED_AT, 0L).takeIf { it > 0 }

    @Synchronized
    fun recordDropped(count: Int, at: Long) {
        // Non-positive counts are ignored, so the drop time is left unchanged.
        if (count <= 0) return
        // The total is summed as Long but read back through toInt.
        store.putLong(KEY_DROPPED, store.getLong(KEY_DROPPED, 0L) + count)
        store.putLong(KEY_DROPPED_AT, at)
    }

    @Synchronized
    fun acknowledgeDropped() {
        // Removing both keys makes droppedUnsent read 0 and lastDroppedAt read null.
        store.remove(KEY_DROPPED)
        store.remove(KEY_DROPPED_AT)
    }

    // ── Status diagnostics ──────────────────────────────────────────────────

    fun recordFailure(channel: Channel, code: String, at: Long) {
        store.putString(failureCodeKey(channel), code)
        store.putLong(failureAtKey(channel), at)
    }

    fun recordSuccess(channel: Channel, at: Long) {
        store.putLong(successAtKey(channel), at)
    }

    /** Marks the channel's failure as recovered at the given time. */
    fun recordRecovered(channel: Channel, at: Long) {
        store.putLong(recoveredAtKey(channel), at)
    }

    /**
     * An active (unacknowledged, within the window) failure, else null. A
     * failure is cleared by any later success or later recovery.
     */
    fun activeFailure(channel: Channel, now: Long, windowMillis: Long = FAILURE_WINDOW_MILLIS): CaptureFailure? {
        val code = store.getString(failureCodeKey(channel)) ?: return null
        val failureAt = store.getLong(failureAtKey(channel), 0L)
        // A failure is active only if newer than both the last success and the last recovery. For
        // example, a failure at 200 after a success at 150 stays active, but a recovery at 250
        // clears it.
        val clearedAt = maxOf(
            store.getLong(successAtKey(channel), 0L),
            store.getLong(recoveredAtKey(channel), 0L),
        )
        if (failureAt <= clearedAt) return null
        // A failure exactly windowMillis old still counts; only older ones are dropped.
        if (now - failureAt > windowMillis) return null
        return CaptureFailure(channel, code, failureAt)
    }

    fun lastCaptureAt(channel: Channel): Long? =
        store.getLong(successAtKey(channel), 0L).takeIf { it > 0 }

    // ── Internals ───────────────────────────────────────────────────────────

    private fun readSet(key: String): Set<String> {
        // A missing or unparseable stored value reads as an empty set instead of throwing.
        val raw = store.getString(key) ?: return emptySet()
        return try {
            val array = JSONArray(raw)
            val values = mutableListOf<String>()
            for (i in 0 until array.length()) values.add(array.getString(i))
            values.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    // Keys are built from the channel's wire value, so renaming a wire value orphans its stored
    // diagnostics.
    private fun failureCodeKey(channel: Channel) = "failure.${channel.wire}.code"
    private fun failureAtKey(channel: Channel) = "failure.${channel.wire}.at"
    private fun successAtKey(channel: Channel) = "success.${channel.wire}.at"
    private fun recoveredAtKey(channel: Channel) = "recovered.${channel.wire}.at"

    companion object {
        /** Failures older than this are stale. */
        const val FAILURE_WINDOW_MILLIS: Long = 24 * 60 * 60 * 1000L

        /**
         * These strings are persisted keys; renaming one loses the value already stored under it.
         */
        private const val KEY_PACKAGES = "allow.packages"
        private const val KEY_SENDERS = "allow.senders"
        private const val KEY_INCLUDE_SMS_APP = "allow.includeDefaultSmsApp"
        private const val KEY_REMINDER = "settings.reviewReminder"
        private const val KEY_DEVICE_ID = "device.id"
        private const val KEY_OWNER = "owner.id"
        private const val KEY_DROPPED = "dropped.count"
        private const val KEY_DROPPED_AT = "dropped.at"
    }
}
