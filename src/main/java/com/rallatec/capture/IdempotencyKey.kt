/*
 * Hashes the four event fields, joined by a unit separator, with SHA-256 into a 64-character
 * lowercase hex key, so identical events always map to the same key.
 */
package com.rallatec.capture

import java.security.MessageDigest

/**
 * A stable key derived from the event fingerprint: the lowercase hex SHA-256
 * digest of the fields, not the raw text or identifiers.
 */
object IdempotencyKey {

    /**
     * Computes the idempotency key for the given event.
     *
     * The identifier hashed for deduplication is
     * `(deviceId, sender, timestamp, text)`.
     */
    fun compute(
        deviceId: String,
        sender: String,
        timestamp: Long,
        text: String,
    ): String {
        // The separator keeps field boundaries, so sender "ab" with text "c" and sender "a" with
        // text "bc" hash differently.
        val stableIdentifier = buildString {
            append(deviceId)
            append(SEPARATOR)
            append(sender)
            append(SEPARATOR)
            append(timestamp)
            append(SEPARATOR)
            append(text)
        }

        val digest = MessageDigest.getInstance("SHA-256")
            .digest(stableIdentifier.toByteArray(Charsets.UTF_8))

        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Unit-separator character (U+001F) placed between the fields. */
    private const val SEPARATOR = '\u001F'
}
