package com.rallatec.capture

/**
 * The phone's SMS inbox, read in two steps: recent headers first, then a body only for a header
 * the caller picks.
 */
interface SmsInbox {
    /** Headers of messages received at or after [sinceMillis], newest first, at most [limit]. */
    fun headersSince(sinceMillis: Long, limit: Int): List<SmsHeader>

    /** The body of message [id], or null when it is gone. */
    fun readBody(id: Long): String?
}
