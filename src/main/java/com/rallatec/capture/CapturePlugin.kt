/*
 * Connects the page to the capture runtime through Capacitor plugin methods. Most methods read or
 * change `runtime.settings` and `runtime.queue`, then resolve with JSON; a failed queue read or
 * SMS import rejects with a message and a code. `load` registers a callback in `CaptureEvents`, so
 * each live capture reaches the page as a `captured` event carrying the queued count.
 * `handleOnDestroy` removes that callback only if it is still this instance's. Draining or
 * clearing the queue, or switching the review reminder off, also clears `ReviewReminder`.
 */
package com.rallatec.capture

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Telephony
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Hands the capture pipeline to the page: each channel's status, the settings, the suggested
 * entries, the review queue and the SMS import. Live captures reach the open page as the
 * `captured` event.
 */
@CapacitorPlugin(name = "Capture")
class CapturePlugin : Plugin() {

    /**
     * Resolved on first use rather than at construction, so it is only fetched once the plugin has
     * its context.
     */
    private val runtime by lazy { CaptureRuntime.get(context) }

    /** Kept so that destroying this plugin clears only its own listener. */
    private val onCaptured: (CapturedItem, Int) -> Unit = { item, queued ->
        notifyListeners("captured", JSObject().put("item", item.toJson()).put("queued", queued))
    }

    override fun load() {
        // Overwrites any callback already set, so the most recently loaded plugin receives
        // captures.
        CaptureEvents.listener = onCaptured
    }

    override fun handleOnDestroy() {
        // The identity check matters because another instance may have registered since; clearing
        // unconditionally would cut that one off.
        if (CaptureEvents.listener === onCaptured) CaptureEvents.listener = null
    }

    override fun handleOnResume() {
        // Follows the activity hosting the bridge: set on resume, cleared on pause.
        AppState.inForeground = true
    }

    override fun handleOnPause() {
        AppState.inForeground = false
    }

    /* ----- status ----- */

    @PluginMethod
    fun status(call: PluginCall) {
        val settings = runtime.settings
        val queue = runtime.queue
        val env = environment()
        val allowlists = settings.allowlists
        // Taken once, so both channels' failures are judged at the same instant.
        val now = System.currentTimeMillis()
        // Gives each deriver the same environment and allowlists, plus the channel's own active
        // failure at `now` and its last capture time. For example, `Channel.SMS` goes to
        // `CapabilityStatus::sms`.
        fun channel(channel: Channel, derive: (CaptureEnvironment, Allowlists, CaptureFailure?, Long?) -> ChannelStatus) =
            derive(env, allowlists, settings.activeFailure(channel, now), settings.lastCaptureAt(channel)).toJson()
        call.resolve(
            JSObject()
                .put("notification", channel(Channel.NOTIFICATION, CapabilityStatus::notification))
                .put("sms", channel(Channel.SMS, CapabilityStatus::sms))
                .put("queued", queue.count())
                .put("expiringSoon", queue.expiringSoon())
                .put("keepDays", queue.keepDays)
                .put("droppedUnsent", settings.droppedUnsent)
                .put("lastDroppedAt", settings.lastDroppedAt ?: JSONObject.NULL)
        )
    }

    /** The device's facts, read fresh on every call. */
    private fun environment(): CaptureEnvironment {
        val packageManager = context.packageManager
        // Restricted to this package, the query finds a receiver only when this app declares one
        // for SMS_RECEIVED; an empty list makes `smsInBuild` false.
        val smsReceivers = packageManager.queryBroadcastReceivers(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(context.packageName), 0
        )
        return CaptureEnvironment(
            smsInBuild = smsReceivers.isNotEmpty(),
            hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
            receiveSmsGranted = granted(Manifest.permission.RECEIVE_SMS),
            readSmsGranted = granted(Manifest.permission.READ_SMS),
            listenerAccessGranted = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context),
        )
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /* ----- settings ----- */

    @PluginMethod
    fun getSettings(call: PluginCall) {
        call.resolve(settingsJson())
    }

    /** Saves what the call carries; a list or switch it leaves out keeps its stored value. */
    @PluginMethod
    fun saveSettings(call: PluginCall) {
        val settings = runtime.settings
        val current = settings.allowlists
        // `getBoolean` returns a nullable value, hence the elvis. For example, a call carrying
        // only `{"senders":["BANK"]}` replaces the senders and keeps the stored packages and
        // switch, all passed through `Allowlists.sanitize`.
        settings.allowlists = Allowlists.sanitize(
            packages = strings(call, "packages") ?: current.packages,
            senders = strings(call, "senders") ?: current.senders,
            includeDefaultSmsApp = call.getBoolean("includeDefaultSmsApp", current.includeDefaultSmsApp)
                ?: current.includeDefaultSmsApp,
        )
        call.getBoolean("reviewReminder")?.let { settings.reviewReminder = it }
        // `hasOption` lets an `ownerId` sent as null clear the stored value, while leaving the key
        // out keeps it.
        if (call.hasOption("ownerId")) settings.ownerId = call.getString("ownerId")
        // With the reminder switched off, a pending countdown or a posted reminder goes too.
        if (!settings.reviewReminder) ReviewReminder.clear(context)
        // Answers with what was stored after sanitizing, not with what the call sent.
        call.resolve(settingsJson())
    }

    /** The call's array [name] as strings; null when the call leaves it out. */
    private fun strings(call: PluginCall, name: String): List<String>? =
        call.getArray(name)?.toList<Any>()?.map { it.toString() }

    /**
     * The lists are sorted so the page gets a stable order whatever order the allowlists hold.
     */
    private fun settingsJson(): JSObject {
        val settings = runtime.settings
        val allowlists = settings.allowlists
        return JSObject()
            .put("packages", JSArray(allowlists.packages.sorted()))
            .put("senders", JSArray(allowlists.senders.sorted()))
            .put("includeDefaultSmsApp", allowlists.includeDefaultSmsApp)
            .put("reviewReminder", settings.reviewReminder)
            .put("ownerId", settings.ownerId ?: JSONObject.NULL)
    }

    @PluginMethod
    fun acknowledgeDropped(call: PluginCall) {
        runtime.settings.acknowledgeDropped()
        call.resolve()
    }

    /* ----- suggestions ----- */

    @PluginMethod
    fun suggestions(call: PluginCall) {
        // Loaded fresh on each call.
        val defaults = Defaults.load(context)
        call.resolve(
            JSObject()
                .put("packages", JSArray(defaults.suggestedPackages.map { it.toJson() }))
                .put("senders", JSArray(defaults.suggestedSenders.map { it.toJson() }))
        )
    }

    /* ----- review queue ----- */

    @PluginMethod
    fun drain(call: PluginCall) {
        // Any exception from the drain rejects with `queue_failed`; the reminder is then left in
        // place.
        val result = try {
            runtime.queue.drain()
        } catch (e: Exception) {
            return call.reject("The alerts to review could not be read.", "queue_failed")
        }
        // The page holds the backlog now, so the reminder about it goes.
        ReviewReminder.clear(context)
        call.resolve(
            JSObject()
                .put("items", JSArray(result.items.map { it.toJson() }))
                .put("unreadableDiscarded", result.unreadableDiscarded)
        )
    }

    @PluginMethod
    fun ack(call: PluginCall) {
        // A call without an `ids` array is rejected before the queue is touched; otherwise
        // `removed` is the count `queue.ack` returns.
        val ids = strings(call, "ids") ?: return call.reject("No ids to acknowledge.", "no_ids")
        call.resolve(JSObject().put("removed", runtime.queue.ack(ids)))
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        runtime.queue.clear()
        // With the queue empty, nothing is left to remind about.
        ReviewReminder.clear(context)
        call.resolve()
    }

    /* ----- SMS import ----- */

    @PluginMethod
    fun importSms(call: PluginCall) {
        val result = try {
            // The import window is the queue's keep days. Only `ImportFailedException` becomes a
            // rejection with its own code, such as `sms_permission_denied` when the inbox refuses
            // the READ_SMS read.
            SmsImport(ContentResolverSmsInbox(context.contentResolver), runtime.processor).run(runtime.queue.keepDays)
        } catch (e: ImportFailedException) {
            return call.reject(e.message, e.code)
        }
        // `truncated` is true when a full page of headers came back, so older texts may not have
        // been scanned.
        call.resolve(
            JSObject()
                .put("scanned", result.scanned)
                .put("stored", result.stored)
                .put("alreadyQueued", result.alreadyQueued)
                .put("filteredOut", result.filteredOut)
                .put("truncated", result.truncated)
        )
    }
}
