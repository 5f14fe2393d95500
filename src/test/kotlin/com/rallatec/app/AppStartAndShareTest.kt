/*
 * Launches the app through AppHost as Android would, from the launcher or with a share intent, and
 * checks what the page can read back through the bridge. Each test first calls freshProcess, so
 * process-wide singletons from an earlier test start empty. The share tests register a "shared"
 * listener before they take the pending item. The notification tests launch with action extras and
 * check which of them the activity's intent still carries.
 */
package com.rallatec.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.util.Base64
import com.rallatec.freshProcess
import com.rallatec.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartAndShareTest {
    @Before
    fun setUp() = freshProcess()

    /**
     * Registers for the "shared" event the way the page does; each share test makes this call
     * before takePending.
     */
    private fun AppHost.awaitShared() = call("ShareTarget", "addListener", """{"eventName":"shared"}""")

    @Test
    fun startRegistersTheThreePlugins() {
        val bridge = AppHost.launch(null).activity.bridge
        // The plugin name doubles as the assertion message, so a failure names the plugin the
        // bridge lacks.
        listOf("ShareTarget", "NativeExtras", "Capture").forEach { assertNotNull(it, bridge.getPlugin(it)) }
    }

    @Test
    fun sharedImageIsTakenOnceWithItsBytes() {
        // Arbitrary bytes; the decoded base64 below must match them byte for byte.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val host = AppHost.launch(AppHost.shareIntent("image/png", null, null, "receipt.png", png))
        host.awaitShared()
        val file = host.call("ShareTarget", "takePending", "{}").getJSONObject("item").getJSONObject("file")
        assertEquals("receipt.png", file.getString("name"))
        assertEquals("image/png", file.getString("mimeType"))
        assertEquals(png.toList(), Base64.decode(file.getString("base64"), Base64.DEFAULT).toList())
        // A second takePending answers a null item, so a pending share is handed out only once.
        assertTrue(host.call("ShareTarget", "takePending", "{}").isNull("item"))
    }

    @Test
    fun sharedTextKeepsItsSubjectAndTheAppsOwnFileIsRefused() {
        // The stream extra points into the app's own file provider; the test expects the text and
        // subject kept and the file left out.
        val share = AppHost.shareIntent("text/plain", "Paid PHP 300 for lunch", "Lunch", null, null)
            .putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("content://com.rallatec.app.files/secure/session.bin"))
        val host = AppHost.launch(share)
        host.awaitShared()
        val item = host.call("ShareTarget", "takePending", "{}").getJSONObject("item")
        assertEquals("Paid PHP 300 for lunch", item.getString("text"))
        assertEquals("Lunch", item.getString("subject"))
        assertTrue(item.isNull("file"))
    }

    @Test
    fun fileOverTenMebibytesComesBackTooLargeWithNoFile() {
        // One byte past 10 × 1024 × 1024 = 10,485,760, so the item is flagged tooLarge and carries
        // no file.
        val host = AppHost.launch(AppHost.shareIntent("application/pdf", null, null, "statement.pdf", ByteArray(10 * 1024 * 1024 + 1)))
        host.awaitShared()
        val item = host.call("ShareTarget", "takePending", "{}").getJSONObject("item")
        assertTrue(item.getBoolean("tooLarge"))
        assertTrue(item.isNull("file"))
    }

    /**
     * Returns the intent the activity holds after launch, not the one built here, so the tests see
     * which action extras were kept.
     */
    private fun launchWithAction(action: String, notificationId: Int): Intent {
        val launch = Intent(Intent.ACTION_MAIN)
            .putExtra("LocalNotificationUserAction", action)
            .putExtra("LocalNotificationId", notificationId)
            .putExtra("LocalNotficationObject", "{}")
        return AppHost.launch(launch).activity.intent
    }

    @Test
    fun guardedActionNeedsADisplayedNotification() {
        // No notification with id 7 is showing, so all three extras are expected to be removed.
        val stripped = launchWithAction("mark-paid", 7)
        assertFalse(stripped.hasExtra("LocalNotificationUserAction"))
        assertFalse(stripped.hasExtra("LocalNotificationId"))
        assertFalse(stripped.hasExtra("LocalNotficationObject"))

        val app = RuntimeEnvironment.getApplication()
        val shown = Notification.Builder(app, "bills").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        // Showing notification 8 lets the snooze action for id 8 keep its extra.
        app.getSystemService(NotificationManager::class.java).notify(8, shown)
        assertEquals("snooze-1h", launchWithAction("snooze-1h", 8).getStringExtra("LocalNotificationUserAction"))
        // Id 9 was never shown, yet open-bill keeps its object extra: this action is not expected
        // to need a shown notification.
        assertEquals("{}", launchWithAction("open-bill", 9).getStringExtra("LocalNotficationObject"))
    }
}
