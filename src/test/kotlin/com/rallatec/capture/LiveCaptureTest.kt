/*
 * Feeds texts and notifications into the running app as the system delivers them, through
 * AppHost.receiveSms and postNotification. It reads the queue back through the Capture plugin's
 * drain. setUp grants the permissions and notification access, launches the app, and then sets the
 * allowlists straight on CaptureRuntime's settings. Further tests follow the notification listener
 * through a disconnect, and the review reminder work that a live capture enqueues.
 */
package com.rallatec.capture

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.rallatec.freshProcess
import com.rallatec.start.AppHost
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost
    private lateinit var runtime: CaptureRuntime

    @Before
    fun setUp() {
        freshProcess()
        AppHost.grant("RECEIVE_SMS", "POST_NOTIFICATIONS", "NOTIFICATION_ACCESS")
        host = AppHost.launch(null)
        runtime = CaptureRuntime.get(app)
        // The sender is stored with spaces, while the texts arrive in compact form; the test
        // expects them to match.
        runtime.settings.allowlists = Allowlists(packages = setOf("com.bank.app"), senders = setOf("+63 917 123 4567"))
    }

    private val sent = LocalDateTime.of(2026, 12, 17, 9, 30)

    private fun receiveSms(sender: String, body: String) = AppHost.receiveSms(sender, body, sent)

    private fun drained() = host.call("Capture", "drain", "{}").getJSONArray("items")

    @Test
    fun allowedTransactionSmsIsQueuedOnceAndOthersAreDropped() {
        // The same body twice, a one-time code, and a sender not on the allowlist; only the first
        // text is expected in the queue.
        receiveSms("+639171234567", "You have paid PHP 1,250.00 to MERALCO.")
        receiveSms("+639171234567", "You have paid PHP 1,250.00 to MERALCO.")
        receiveSms("+639171234567", "482913 is your one-time code. Do not share it.")
        receiveSms("+639998887777", "Sent PHP 500 to Ana")
        val items = drained()
        assertEquals(1, items.length())
        // Only the digits are compared, so the format in which the sender is kept doesn't matter.
        assertEquals("639171234567", items.getJSONObject(0).getString("sender").filter(Char::isDigit))
        assertEquals("You have paid PHP 1,250.00 to MERALCO.", items.getJSONObject(0).getString("text"))
    }

    private fun post(pkg: String, title: String, text: String, ongoing: Boolean = false) =
        host.postNotification(pkg, title, text, ongoing)

    /**
     * Lazy, so the listener is looked up only in a test that uses it, after setUp has launched the
     * app.
     */
    private val listener by lazy { host.notificationListener() }

    @Test
    fun postedNotificationsOfAllowedAppsAreKept() {
        post("com.bank.app", "Debit alert", "PHP 300.00 was debited for GRAB")
        post("com.bank.app", "Bank", "Sensitive notification content hidden")
        // Of these five posts, only the first two are expected in the queue: the ongoing one, the
        // app's own, and the one from an app not on the allowlist are left out.
        post("com.bank.app", "Transfer", "Sending PHP 900.00 debited", ongoing = true)
        post(app.packageName, "RallaTec", "PHP 42 debited")
        post("com.chat.app", "Ana", "PHP 100 debited")
        // drained() runs several times, which relies on drain not removing items. Sorting by
        // status fixes the order, with contentHiddenByAndroid before ok.
        val items = (0 until drained().length()).map { drained().getJSONObject(it) }.sortedBy { it.getString("status") }
        assertEquals(listOf("contentHiddenByAndroid", "ok"), items.map { it.getString("status") })
        assertEquals("PHP 300.00 was debited for GRAB", items[1].getString("text"))
        assertTrue(items[0].isNull("text"))
    }

    private fun notificationStatus(): JSONObject = host.call("Capture", "status", "{}").getJSONObject("notification")

    @Test
    fun listenerDisconnectShowsAsFailingUntilItReconnects() {
        assertEquals("available", notificationStatus().getString("state"))
        listener.onListenerDisconnected()
        assertEquals("failing", notificationStatus().getString("state"))
        assertEquals("listener_disconnected", notificationStatus().getString("failureCode"))
        // The reconnect must fall at a later millisecond than the disconnect.
        Thread.sleep(2)
        listener.onListenerConnected()
        assertEquals("available", notificationStatus().getString("state"))
    }

    private fun reminders() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Runs the worker once, directly, outside WorkManager's schedule.
     */
    private fun runReminder() = TestListenableWorkerBuilder.from(app, ReviewReminderWorker::class.java).build().startWork().get()

    @Test
    fun liveCaptureStartsTheReminderWhichPostsOnlyInTheBackground() {
        receiveSms("+639171234567", "You have paid PHP 1,250.00 to MERALCO.")
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rallatec-capture-review-reminder").get()
        // A live capture leaves exactly one enqueued entry under the reminder's unique work name.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })

        runReminder()
        // Run while the app is in the foreground, the reminder posts nothing.
        assertEquals(emptyList<String>(), reminders())
        // Its work runs as the system runs it, 15 minutes after the capture, while the person is away.
        host.away(10)
        assertEquals(emptyList<String>(), reminders())
        host.away(10)
        // After 20 minutes away, the reminder posts a count of the one captured alert.
        assertEquals(listOf("1 new alert to review"), reminders())

        host.call("Capture", "saveSettings", """{"reviewReminder":false}""")
        assertEquals(emptyList<String>(), reminders())
        host.controller.pause()
        runReminder()
        // With the reminder turned off, even a run while paused posts nothing.
        assertEquals(emptyList<String>(), reminders())
    }
}
