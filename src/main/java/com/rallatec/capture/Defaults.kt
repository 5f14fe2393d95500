/*
 * Loads suggested package and sender entries from a bundled JSON asset once per process. load
 * returns the volatile cached value when one is present; otherwise it reads and parses the asset
 * and stores the result for later calls.
 */
package com.rallatec.capture

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Defaults read from the bundled asset `rallatec-capture-defaults.json`.
 *
 * When the asset is missing or malformed, we silently fall back to empty
 * default lists. The loaded result is cached.
 */
class Defaults(
    val suggestedPackages: List<SuggestedEntry>,
    val suggestedSenders: List<SuggestedEntry>,
) {

    companion object {

        const val ASSET_NAME = "rallatec-capture-defaults.json"

        @Volatile
        private var cached: Defaults? = null

        fun load(context: Context): Defaults {
            val existing = cached
            if (existing != null) return existing

            // Any failure, including a JSONException thrown by parse on malformed text, yields two
            // empty lists, and that fallback is cached too, so the asset is not read again in this
            // process.
            val loaded = try {
                context.applicationContext.assets.open(ASSET_NAME)
                    .bufferedReader(Charsets.UTF_8)
                    .use { parse(it.readText()) }
            } catch (e: Exception) {
                // Missing asset or malformed JSON – fall back to empty defaults.
                Defaults(emptyList(), emptyList())
            }

            cached = loaded
            return loaded
        }

        fun parse(json: String): Defaults {
            val root = JSONObject(json)
            return Defaults(
                suggestedPackages = entries(root.optJSONArray("suggestedPackages")),
                suggestedSenders = entries(root.optJSONArray("suggestedSenders")),
            )
        }

        /**
         * A missing array gives an empty list. Non-object elements are skipped, as are entries
         * whose trimmed id is empty, so {"id":" abc "} becomes id "abc", label "abc", verified
         * false.
         */
        private fun entries(array: JSONArray?): List<SuggestedEntry> {
            if (array == null) return emptyList()

            val result = ArrayList<SuggestedEntry>()
            for (i in 0 until array.length()) {
                val entry = array.optJSONObject(i) ?: continue
                val id = entry.optString("id").trim()
                if (id.isEmpty()) continue
                val label = entry.optString("label", id)
                val verified = entry.optBoolean("verified", false)
                result += SuggestedEntry(id = id, label = label, verified = verified)
            }
            return result
        }
    }
}
