package com.rallatec.nativeextras

import org.json.JSONException
import org.json.JSONObject

/**
 * Plain-language availability of one feature, with an optional fallback
 * sentence when it cannot be used.
 */
class Capability(
    val state: NativeState,
    val reason: String,
    val message: String,
    val fallback: String?,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("state", state.wire)
        put("reason", reason)
        put("message", message)
        // org.json drops a key put with a null value. JSONObject.NULL keeps "fallback" present as
        // JSON null.
        put("fallback", fallback ?: JSONObject.NULL)
    }
}
