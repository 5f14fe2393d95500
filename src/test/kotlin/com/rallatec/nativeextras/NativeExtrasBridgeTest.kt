/*
 * Calls the NativeExtras plugin through the bridge and checks the secure store, the app lock, the
 * unlock prompt, the hide-in-recents flag and the home-screen widget. Each test starts from
 * freshProcess and a new launch. Lifecycle is moved with host.controller and time with the main
 * Looper's shadow, so the away time and the prompt timeout pass without real waiting. The widget
 * tests place a widget through AppHost and read the views that Robolectric's AppWidgetManager
 * shadow holds.
 */
package com.rallatec.nativeextras

import android.appwidget.AppWidgetManager
import android.hardware.biometrics.BiometricManager as PlatformBiometricManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.rallatec.freshProcess
import com.rallatec.start.AppHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class NativeExtrasBridgeTest {
    private lateinit var host: AppHost

    @Before
    fun setUp() {
        freshProcess()
        host = AppHost.launch(null)
    }

    /**
     * Every call goes to NativeExtras, and options default to an empty JSON object.
     */
    private fun call(method: String, options: String = "{}") = host.call("NativeExtras", method, options)

    @Test
    fun statusReportsEachCapability() {
        val status = call("status")
        assertEquals("android", status.getString("platform"))
        assertEquals(35, status.getInt("sdkInt"))
        assertEquals("available", status.getJSONObject("secureStore").getString("state"))
        assertEquals("ok", status.getJSONObject("appLock").getString("reason"))
        // No widget has been placed in this test, so the count is 0.
        assertEquals(0, status.getJSONObject("widget").getInt("placed"))
    }

    @Test
    fun secureStoreKeepsSealsAndForgets() {
        // The first write reports that no key was reset.
        assertFalse(call("secureSet", """{"key":"session","value":"tok-1"}""").getBoolean("keyReset"))
        call("secureSet", """{"key":"deviceId","value":"dev-9"}""")
        assertEquals("tok-1", call("secureGet", """{"key":"session"}""").getString("value"))
        // Sealed on disk: the value is not readable in the file.
        val sealed = java.io.File(RuntimeEnvironment.getApplication().noBackupFilesDir, "rallatec-secure/session.bin")
        // ISO_8859_1 maps each byte to one character, so the search runs over the raw file.
        assertFalse(String(sealed.readBytes(), Charsets.ISO_8859_1).contains("tok-1"))

        // Removing one key leaves the other in place, while secureClear removes every key.
        call("secureRemove", """{"key":"session"}""")
        assertTrue(call("secureGet", """{"key":"session"}""").isNull("value"))
        assertEquals("dev-9", call("secureGet", """{"key":"deviceId"}""").getString("value"))
        call("secureClear")
        assertTrue(call("secureGet", """{"key":"deviceId"}""").isNull("value"))

        // A key outside the accepted set is refused with unknown_key, and a set call without a
        // value is refused with no_value.
        assertEquals("unknown_key", call("secureGet", """{"key":"password"}""").getString("code"))
        assertEquals("no_value", call("secureSet", """{"key":"session"}""").getString("code"))
    }

    @Test
    fun lockCheckReportsTheTimeAwayOnlyAfterAPause() {
        // Before any pause there is no away time to report.
        assertTrue(call("lockCheck").isNull("awayMs"))
        host.controller.pause()
        // Moves the main looper's clock forward 30 s without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        host.controller.resume()
        val check = call("lockCheck")
        assertTrue(check.getLong("awayMs") >= 30_000)
        assertEquals("available", check.getJSONObject("lock").getString("state"))
        // A second check returns null, so the away time is reported once per pause.
        assertTrue(call("lockCheck").isNull("awayMs"))
    }

    @Test
    fun authenticateAnswersCanceledWhenThePromptCannotShowOrTimesOutAndUnavailableWithoutALock() {
        // While paused, the prompt cannot show, and the call answers canceled at once.
        host.controller.pause()
        assertEquals("canceled", call("authenticate").getString("reason"))
        host.controller.resume()

        // A prompt that shows and gets no answer is canceled by the 90 s safety timeout.
        host.send("""{"callbackId":"auth","pluginId":"NativeExtras","methodName":"authenticate","options":{"title":"Unlock"}}""")
        val main = shadowOf(Looper.getMainLooper())
        // Gives the prompt time to show; the shadow keeps only the last evaluated script, so the
        // check only shows that the last one holds no reply for "auth".
        repeat(50) { main.idle(); Thread.sleep(10) }
        assertFalse(shadowOf(host.activity.bridge.webView).lastEvaluatedJavascript.orEmpty().contains("\"auth\""))
        // Advancing 90 s runs the timeout, which answers canceled under the "auth" callback.
        main.idleFor(Duration.ofSeconds(90))
        assertEquals("canceled", host.awaitReply("auth").last().getJSONObject("data").getString("reason"))

        // The person's own answers to the prompt.
        host.answerUnlock("ok")
        assertTrue(call("authenticate").getBoolean("unlocked"))
        host.answerUnlock("lockout")
        assertEquals("lockout", call("authenticate").getString("reason"))

        val biometrics = RuntimeEnvironment.getApplication().getSystemService(PlatformBiometricManager::class.java)
        // The device now reports that it cannot authenticate, so the answer is unavailable and not
        // unlocked.
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(false)
        val answer = call("authenticate")
        assertFalse(answer.getBoolean("unlocked"))
        assertEquals("unavailable", answer.getString("reason"))
    }

    @Test
    fun hideInRecentsSetsAndClearsFlagSecure() {
        // Reads FLAG_SECURE from the activity's current window attributes.
        fun secure() = host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        call("setHideInRecents", """{"enabled":true}""")
        assertTrue(secure())
        // The setting is applied again when the app comes back and the plugin loads.
        val again = AppHost.launch(null).activity.window
        assertTrue(again.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        call("setHideInRecents", """{"enabled":false}""")
        assertFalse(secure())
    }

    private fun widgetText(id: Int, viewId: Int): TextView? {
        val view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id)
        // A view that is present but not VISIBLE counts as not shown and gives null.
        return view.findViewById<TextView>(viewId)?.takeIf { it.visibility == View.VISIBLE }
    }

    /** The widget as a host shows it when it is placed large enough for the full layout. */
    private fun fullWidgetText(id: Int, viewId: Int): TextView? =
        AppHost.fullWidget(id)!!.findViewById<TextView>(viewId)?.takeIf { it.visibility == View.VISIBLE }

    @Test
    fun setWidgetRedrawsAPlacedWidgetUnderItsPrivacyRules() {
        // placeWidget returns the id that the widget views are read under.
        val id = AppHost.placeWidget()
        val now = System.currentTimeMillis()
        call("setWidget", """{"signedIn":true,"showAmounts":true,"headline":"PHP 1,250 today","detail":"3 expenses","updatedAt":$now}""")
        assertEquals("PHP 1,250 today", widgetText(id, R.id.rallatec_widget_headline)?.text.toString())
        assertEquals(1, call("status").getJSONObject("widget").getInt("placed"))

        // updatedAt two days back: the full layout's detail line is expected to start with "Last
        // updated".
        call("setWidget", """{"signedIn":true,"showAmounts":true,"headline":"PHP 1,250 today","updatedAt":${now - 2 * 86_400_000L}}""")
        assertTrue(fullWidgetText(id, R.id.rallatec_widget_detail)!!.text.startsWith("Last updated"))

        call("setWidget", """{"signedIn":true,"showAmounts":false,"headline":"PHP 1,250 today","updatedAt":$now}""")
        // With showAmounts false, the headline is hidden even though it was sent.
        assertEquals(null, widgetText(id, R.id.rallatec_widget_headline))
    }

    @Test
    fun pinWidgetAsksTheLauncher() {
        // The shadow reports that the launcher supports pinning, so the plugin answers requested.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setRequestPinAppWidgetSupported(true)
        assertTrue(call("pinWidget").getBoolean("requested"))
    }
}
