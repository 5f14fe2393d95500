/*
 * Reads SMS inbox rows through the platform provider in two steps: headersSince lists the id,
 * sender and time of recent messages, and readBody then fetches one message's body by id, so
 * bodies are loaded only for headers a caller picks.
 */
package com.rallatec.capture

import android.content.ContentResolver
import android.provider.Telephony

/**
 * The real [SmsInbox] over [ContentResolver], reading the SMS inbox provider.
 * Errors from the provider (such as a missing READ_SMS permission) are not
 * caught here.
 */
class ContentResolverSmsInbox(private val resolver: ContentResolver) : SmsInbox {

    override fun headersSince(sinceMillis: Long, limit: Int): List<SmsHeader> {
        val out = ArrayList<SmsHeader>()
        // Rows come back newest first, and the limit is carried on the sort clause; a limit of 0
        // or less becomes 1, and a null cursor yields an empty list.
        resolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(
                Telephony.Sms.Inbox._ID,
                Telephony.Sms.Inbox.ADDRESS,
                Telephony.Sms.Inbox.DATE,
            ),
            "${Telephony.Sms.Inbox.DATE} >= ?",
            arrayOf(sinceMillis.toString()),
            "${Telephony.Sms.Inbox.DATE} DESC LIMIT ${limit.coerceAtLeast(1)}",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order above: id, address, date.
                out += SmsHeader(
                    id = cursor.getLong(0),
                    sender = cursor.getString(1),
                    timestampMillis = cursor.getLong(2),
                )
            }
        }
        return out
    }

    override fun readBody(id: Long): String? {
        resolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.Inbox.BODY),
            "${Telephony.Sms.Inbox._ID} = ?",
            arrayOf(id.toString()),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
        return null
    }
}
