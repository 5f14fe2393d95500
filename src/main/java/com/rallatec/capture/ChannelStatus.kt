package com.rallatec.capture

import org.json.JSONObject

/**
 * Per-channel status. Besides channel, state, reason, summary and fallback:
 *  - [canImportSms] — whether recent history can be imported.
 *  - [lastCaptureAt] — time of the last capture on this channel; null when
 *    none is known.
 *  - [healthCode] — code of an active failure; null when there is none.
 */
class ChannelStatus(
    val channel: Channel,
    val state: CaptureState,
    val reason: StatusReason,
    val summary: String,
    val fallback: String?,
    val canImportSms: Boolean = false,
    val lastCaptureAt: Long? = null,
    val healthCode: String? = null,
) {
    /**
     * Null fields are written as JSON null, not omitted, so every key is always present. Enums are
     * written by their wire values, never by their names.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("channel", channel.wire)
        put("state", state.wire)
        put("reason", reason.wire)
        put("message", summary)
        put("fallback", fallback ?: JSONObject.NULL)
        put("canImportRecent", canImportSms)
        put("lastCaptureAt", lastCaptureAt ?: JSONObject.NULL)
        put("failureCode", healthCode ?: JSONObject.NULL)
    }
}
