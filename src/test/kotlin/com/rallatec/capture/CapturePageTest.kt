/*
 * Drives the Capture plugin as the page does, with JSON options through AppHost.call, and checks
 * the JSON it answers. setUp runs freshProcess before launching, so each test gets a new
 * CaptureRuntime and starts with no grants. Some tests reach past the bridge into CaptureRuntime,
 * to record drops or to feed texts straight into the processor. They then read the result back
 * through status, drain, ack and importSms.
 */
package com.rallatec.capture

import com.rallatec.freshProcess
import com.rallatec.start.AppHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CapturePageTest {
    private lateinit var host: AppHost

    @Before
    fun setUp() {
        freshProcess()
        host = AppHost.launch(null)
    }

    /**
     * Every call goes to the Capture plugin, and options default to an empty JSON object.
     */
    private fun call(method: String, options: String = "{}") = host.call("Capture", method, options)

    /**
     * Copies a JSON array of strings into a List so that assertEquals can compare it.
     */
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    @Test
    fun statusGoesFromNeedsSetupToAvailableAsGrantsAndAllowlistsAreGiven() {
        // With nothing granted, each channel reports its reason: listener access is off and the
        // SMS permission is denied.
        var status = call("status")
        assertEquals("listenerAccessOff", status.getJSONObject("notification").getString("reason"))
        assertEquals("smsPermissionDenied", status.getJSONObject("sms").getString("reason"))

        // Grants alone are not enough: with no allowlisted apps or senders, the channels report
        // noAppsAllowed and needsSetup.
        AppHost.grant("RECEIVE_SMS", "READ_SMS", "NOTIFICATION_ACCESS")
        status = call("status")
        assertEquals("noAppsAllowed", status.getJSONObject("notification").getString("reason"))
        assertEquals("needsSetup", status.getJSONObject("sms").getString("state"))

        // One package and one sender make both channels available. keepDays is expected to be 14
        // even though no value was saved for it.
        call("saveSettings", """{"packages":["com.bank.app"],"senders":["BDO"]}""")
        status = call("status")
        assertEquals("available", status.getJSONObject("notification").getString("state"))
        assertEquals("available", status.getJSONObject("sms").getString("state"))
        assertTrue(status.getJSONObject("sms").getBoolean("canImportRecent"))
        assertEquals(14, status.getInt("keepDays"))
    }

    @Test
    fun settingsSaveAndReadBackSanitisedAndDropsAreAcknowledged() {
        // The input holds padded, invalid and repeated packages and senders that differ by case or
        // dots; reading back expects one package and two senders, each in its first spelling.
        call(
            "saveSettings",
            """{"packages":[" com.bank.app ","not a package","com.bank.app"],"senders":["BDO","bdo","B.D.O","GCash"],
               "includeDefaultSmsApp":false,"reviewReminder":false,"ownerId":"user-1"}"""
        )
        val saved = call("getSettings")
        assertEquals(listOf("com.bank.app"), saved.getJSONArray("packages").strings())
        assertEquals(listOf("BDO", "GCash"), saved.getJSONArray("senders").strings())
        assertFalse(saved.getBoolean("includeDefaultSmsApp"))
        assertFalse(saved.getBoolean("reviewReminder"))
        assertEquals("user-1", saved.getString("ownerId"))

        // Drops are recorded directly in the settings, since no page call produces one; 1_000L is
        // the time passed in.
        CaptureRuntime.get(RuntimeEnvironment.getApplication()).settings.recordDropped(3, 1_000L)
        assertEquals(3, call("status").getInt("droppedUnsent"))
        call("acknowledgeDropped")
        // After acknowledging, the count is 0 and lastDroppedAt is null.
        assertTrue(call("status").let { it.getInt("droppedUnsent") == 0 && it.isNull("lastDroppedAt") })
    }

    @Test
    fun suggestionsComeFromTheAsset() {
        val suggestions = call("suggestions")
        val gcash = suggestions.getJSONArray("packages").getJSONObject(0)
        assertEquals("com.globe.gcash.android", gcash.getString("id"))
        assertTrue(gcash.getBoolean("verified"))
        assertTrue(suggestions.getJSONArray("senders").length() > 0)
    }

    @Test
    fun liveCaptureReachesThePageAndTheQueueIsDrainedAckedAndCleared() {
        call("saveSettings", """{"senders":["BDO"]}""")
        // The listener's callbackId is "captured", and awaitReply below collects the events sent
        // back under that id.
        host.send("""{"callbackId":"captured","pluginId":"Capture","methodName":"addListener","options":{"eventName":"captured"}}""")
        val processor = CaptureRuntime.get(RuntimeEnvironment.getApplication()).processor
        processor.onSms("BDO", 1_000L, Origin.LIVE) { "You have paid PHP 500.00 to MERALCO." }
        // The last event holds the item and the queue size after the add, which is 1.
        val event = host.awaitReply("captured").last().getJSONObject("data")
        assertEquals("You have paid PHP 500.00 to MERALCO.", event.getJSONObject("item").getString("text"))
        assertEquals(1, event.getInt("queued"))

        processor.onSms("BDO", 2_000L, Origin.LIVE) { "PHP 80.00 was debited for GRAB." }
        // Both live texts come back, and drain does not remove them: ack removes only the first,
        // and the next drain starts with the second.
        val items = call("drain").getJSONArray("items")
        assertEquals(2, items.length())
        assertEquals(1, call("ack", """{"ids":["${items.getJSONObject(0).getString("id")}"]}""").getInt("removed"))
        assertEquals("PHP 80.00 was debited for GRAB.", call("drain").getJSONArray("items").getJSONObject(0).getString("text"))
        call("clear")
        assertEquals(0, call("status").getInt("queued"))
    }

    private fun import(): JSONObject = call("importSms")

    @Test
    fun importRunsRecentInboxTextsThroughTheProcessor() {
        val now = System.currentTimeMillis()
        // Without READ_SMS, import answers an error code instead of counts.
        assertEquals("sms_permission_denied", import().getString("code"))

        AppHost.grant("READ_SMS")
        call("saveSettings", """{"senders":["BDO"]}""")
        AppHost.receiveInInbox("BDO", "You have paid PHP 1,250.00 to MERALCO.", now - 60_000)
        AppHost.receiveInInbox("BDO", "482913 is your one-time code. Do not share it.", now - 50_000)
        AppHost.receiveInInbox("MOM", "Dinner at 7, PHP 500 for the cake", now - 40_000)
        // This text is 15 days old, so it is not among the 3 scanned; of those 3, the one-time
        // code and the text from a sender not on the allowlist are filtered out, and the one
        // transaction is stored.
        AppHost.receiveInInbox("BDO", "You have paid PHP 99.00 to GLOBE.", now - 15 * 86_400_000L)
        var result = import()
        assertEquals(listOf(3, 1, 0, 2), listOf("scanned", "stored", "alreadyQueued", "filteredOut").map(result::getInt))
        assertFalse(result.getBoolean("truncated"))
        val items = call("drain").getJSONArray("items")
        assertEquals(1, items.length())
        // Imported items are marked with origin "import", not live.
        assertEquals("import", items.getJSONObject(0).getString("origin"))

        result = import()
        // The same transaction is found again, this time already in the queue.
        assertEquals(1, result.getInt("alreadyQueued"))

        // Adds MAX_HEADERS newer texts, one millisecond apart, so the scan stops at MAX_HEADERS
        // and reports truncated.
        repeat(SmsImport.MAX_HEADERS) { AppHost.receiveInInbox("MOM", "Call me", now - it) }
        result = import()
        assertEquals(SmsImport.MAX_HEADERS, result.getInt("scanned"))
        assertTrue(result.getBoolean("truncated"))
    }
}
