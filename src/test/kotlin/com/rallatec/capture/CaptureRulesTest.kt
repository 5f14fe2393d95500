/*
 * Exercises the capture classes directly, without the bridge. It covers the encrypted queue over
 * SQLite storage, the privacy filter's verdict on sample texts, and how long a recorded failure
 * stays active in the settings. Each test builds its own objects on the Robolectric application.
 */
package com.rallatec.capture

import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the capture jobs rest on, through the project's own classes. */
@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a live SMS item with the given id and text; every other field is fixed.
     */
    private fun item(id: String, text: String) = CapturedItem(
        id, Channel.SMS, "BDO", null, null, text, null, 1_000L, null, ContentStatus.OK, false, Origin.LIVE,
        System.currentTimeMillis(),
    )

    @Test
    fun queueSealsStoresAndDrainsDiscardingACorruptRow() {
        val storage = SqliteQueueStorage(app)
        // AesGcmCipher takes its key from the lambda given here.
        val queue = CaptureQueue(storage, AesGcmCipher { SecretKeySpec(ByteArray(32) { it.toByte() }, "AES") })
        assertEquals(EnqueueResult.ADDED, queue.enqueue(item("a", "You have paid PHP 10.00")))
        // Enqueuing the same item a second time gives DUPLICATE and adds no row.
        assertEquals(EnqueueResult.DUPLICATE, queue.enqueue(item("a", "You have paid PHP 10.00")))
        queue.enqueue(item("b", "PHP 20.00 debited"))
        // Sealed at rest: no body in the stored bytes.
        assertTrue(storage.readAll().none { String(it.payload, Charsets.ISO_8859_1).contains("PHP") })

        // Overwrites b's payload with bytes that cannot be opened. The drain then returns only a,
        // counts one unreadable row as discarded, and leaves a count of 1, so only the corrupt row
        // is gone.
        storage.writableDatabase.execSQL("UPDATE capture_queue SET payload = X'0C00' WHERE id = 'b'")
        val drained = queue.drain()
        assertEquals(listOf("You have paid PHP 10.00"), drained.items.map { it.text })
        assertEquals(1, drained.unreadableDiscarded)
        assertEquals(1, queue.count())
    }

    @Test
    fun privacyFilterKeepsTransactionsAndDropsTheRest() {
        val filter = PrivacyFilter()
        val verdicts = mapOf(
            "You have paid PHP 1,250.00 to MERALCO." to FilterVerdict.KEEP,
            "Your statement is ready. Minimum amount due on 5 Jan." to FilterVerdict.KEEP,
            "Reward points: PHP 500.00 debited for your purchase of shoes" to FilterVerdict.KEEP,
            "482913 is your one-time code. Do not share it." to FilterVerdict.DROP_OTP,
            "New login from a Chrome browser on Windows" to FilterVerdict.DROP_LOGIN,
            "Get 20% cashback on PHP 1,000 spend, apply now!" to FilterVerdict.DROP_PROMO,
            "See you at dinner" to FilterVerdict.DROP_NON_FINANCIAL,
        )
        // The text serves as the assertion message, so a failure shows which sample got the wrong
        // verdict.
        verdicts.forEach { (text, verdict) -> assertEquals(text, verdict, filter.evaluate(text)) }
    }

    @Test
    fun aFailureStaysActiveWithinItsWindowUntilASuccessOrRecovery() {
        val settings = CaptureSettings(SharedPreferencesStore.of(app))
        settings.recordSuccess(Channel.SMS, 150)
        settings.recordFailure(Channel.SMS, "storage_error", 200)
        // The window is inclusive: a failure at 200 is still active at 200 + FAILURE_WINDOW_MILLIS
        // and gone one millisecond later.
        assertEquals("storage_error", settings.activeFailure(Channel.SMS, 200 + CaptureSettings.FAILURE_WINDOW_MILLIS)?.code)
        assertNull(settings.activeFailure(Channel.SMS, 201 + CaptureSettings.FAILURE_WINDOW_MILLIS))
        // Failures are kept per channel, so an SMS failure leaves the notification channel clear.
        assertNull(settings.activeFailure(Channel.NOTIFICATION, 200))
        settings.recordRecovered(Channel.SMS, 250)
        // A recovery at 250 clears the failure recorded at 200, well inside its window.
        assertNull(settings.activeFailure(Channel.SMS, 300))
        settings.recordFailure(Channel.SMS, "unexpected_error", 400)
        // A new failure after the recovery is active again.
        assertNotNull(settings.activeFailure(Channel.SMS, 500))
    }
}
