package com.rallatec.capture

/**
 * Imports recent inbox texts: each header within the queue's keep days goes through
 * [CaptureProcessor.onSms] as [Origin.IMPORT], so a body is read only for an allowed sender, and
 * only the counts come back.
 */
class SmsImport(
    private val inbox: SmsInbox,
    private val processor: CaptureProcessor,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Stops with [ImportFailedException] when the inbox cannot be read or an item cannot be stored. */
    @Throws(ImportFailedException::class)
    fun run(keepDays: Int): ImportResult {
        var stored = 0
        var alreadyQueued = 0
        var filteredOut = 0
        val headers = try {
            val since = clock() - keepDays * DAY_MILLIS
            inbox.headersSince(since, MAX_HEADERS).onEach { header ->
                val outcome = processor.onSms(header.sender, header.timestampMillis, Origin.IMPORT) {
                    inbox.readBody(header.id)
                }
                when (outcome) {
                    is CaptureOutcome.Stored -> stored++
                    is CaptureOutcome.Duplicate -> alreadyQueued++
                    is CaptureOutcome.Failed -> throw ImportFailedException(outcome.code)
                    else -> filteredOut++
                }
            }
        } catch (e: SecurityException) {
            // The inbox provider refuses a caller without the READ_SMS grant.
            throw ImportFailedException(NO_READ_GRANT)
        }
        // A full page of headers may have left older ones unread.
        return ImportResult(headers.size, stored, alreadyQueued, filteredOut, headers.size >= MAX_HEADERS)
    }

    companion object {
        /** As many headers as the queue holds items. */
        const val MAX_HEADERS = CaptureQueue.DEFAULT_MAX_ITEMS
        const val NO_READ_GRANT = "sms_permission_denied"
        private const val DAY_MILLIS = 86_400_000L
    }
}
