package com.rallatec.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Live inbound-SMS trigger.
 *
 *  - routes the *assembled* body of each sender's message as one
 *    [CaptureProcessor.onSms] call, tagged [Origin.LIVE];
 *  - never throws to the platform — an unexpected error is recorded as a
 *    failure reason instead.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync() keeps the broadcast alive while the messages are handled
        // on the shared executor instead of the platform thread.
        val pending = goAsync()
        EXECUTOR.execute {
            try {
                handle(context, intent)
            } catch (e: Exception) {
                // Final guard rail: the error is surfaced in status only and
                // never rethrown; a failure to record it is ignored as well.
                runCatching {
                    CaptureRuntime.get(context).settings.recordFailure(
                        Channel.SMS,
                        "unexpected_error",
                        System.currentTimeMillis(),
                    )
                }
            } finally {
                // Runs on every path, so the broadcast is always released even when handling or
                // failure recording throws.
                pending.finish()
            }
        }
    }

    private fun handle(context: Context, intent: Intent) {
        // With no messages to read, nothing is processed and no failure is recorded.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // Parts with a null body add nothing, and the body is only joined if the processor calls
        // the lambda.
        val processor = CaptureRuntime.get(context).processor

        // A long message can arrive split into several parts that share one
        // originating address — the full body is their concatenation, in
        // order. The first part's timestamp is used as the capture time.
        messages.groupBy { it.originatingAddress }
            .forEach { (sender, parts) ->
                processor.onSms(
                    address = sender,
                    timestamp = parts.first().timestampMillis,
                    origin = Origin.LIVE,
                ) { parts.joinToString(separator = "") { it.messageBody ?: "" } }
            }
    }

    /**
     * One executor serves the whole process, so all receiver instances share it and run in
     * sequence.
     */
    private companion object {
        // A single thread handles broadcasts in arrival order.
        val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
