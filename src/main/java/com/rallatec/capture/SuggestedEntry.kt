/*
 * Holds a suggested entry's id, label and verified flag, and builds a JSON object with the same
 * keys.
 */
package com.rallatec.capture

import org.json.JSONObject

data class SuggestedEntry(
    val id: String,
    val label: String,
    val verified: Boolean,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("label", label)
        .put("verified", verified)
}
