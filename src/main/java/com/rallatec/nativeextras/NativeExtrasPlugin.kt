package com.rallatec.nativeextras

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The native bridge for the Capacitor app.
 *
 * The capabilities wired up here:
 *  - the encrypted secure store ([SecureStore]),
 *  - the biometric / passcode unlock prompt,
 *  - the privacy lock (away timer + recents shutter),
 *  - the home-screen widget.
 *
 * Nothing here reaches the network.
 */
@CapacitorPlugin(name = "NativeExtras")
class NativeExtrasPlugin : Plugin() {

    private val vault by lazy { AndroidKeyVault() }

    /* The store reads the key through the session. */
    private val key: SessionKey by lazy { SessionKey(vault) }
    /**
     * The store asks for the key on every call, so after key.reset() it encrypts under the renewed
     * key without being rebuilt. noBackupFilesDir keeps the ciphertext out of Android auto backup.
     */
    private val store: SecureStore by lazy {
        SecureStore(File(context.noBackupFilesDir, SECURE_FOLDER), { key.get() })
    }

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so changing the wall
     * clock cannot shorten or stretch the away time.
     */
    private val away = AwayClock { SystemClock.elapsedRealtime() }

    private val prefs by lazy {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    override fun load() {
        /* Re-apply the saved privacy settings: the hidden recents card and the recents shutter. */
        applyHideInRecents(prefs.getBoolean(HIDE_IN_RECENTS, false))
        // The recents shutter follows the lock setting, not a setting of its own.
        applyRecentsScreenshot(prefs.getBoolean(LOCK_ENABLED, false))
    }

    /**
     * Pausing the app starts the lock's away timer.
     */
    override fun handleOnPause() {
        away.left()
    }

    /* ----- status ----- */

    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("platform", "android")
                .put("sdkInt", Build.VERSION.SDK_INT)
                .put("secureStore", secureStoreStatus())
                .put("appLock", AppLockStatus.capability(unlockAbility()).toJson())
                .put("widget", widgetStatus())
        )
    }

    /**
     * The secure store's state. The fallback is labelled, never shown as hardware protection.
     */
    private fun secureStoreStatus(): JSONObject {
        return try {
            // key.get() or the vault may throw, which reports FAILING. A null result means the
            // backing is unknown and goes to the page as JSON null.
            val hardwareBacked = vault.isHardwareBacked(key.get())
            Capability(
                state = NativeState.AVAILABLE,
                reason = "ok",
                message = if (hardwareBacked == true)
                    "Your sign-in is kept in this phone's secure hardware."
                else
                    "Your sign-in is kept in this phone's secure storage.",
                fallback = null
            ).toJson().put("hardwareBacked", hardwareBacked ?: JSONObject.NULL)
        } catch (e: Exception) {
            Capability(
                state = NativeState.FAILING,
                reason = "keystoreFailing",
                message = "This phone's secure storage is not working, so your sign-in is kept in the app's own storage.",
                fallback = "You stay signed in as before."
            ).toJson().put("hardwareBacked", JSONObject.NULL)
        }
    }

    private fun widgetStatus(): JSONObject {
        val manager = AppWidgetManager.getInstance(context)
        // requestPin support exists from API 26 (O). The SDK check comes before the property read,
        // so older phones never touch it.
        val canPin = manager != null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.isRequestPinAppWidgetSupported
        // The placed count is reported even when the manager is missing.
        val placed = SpendWidgetProvider.placedCount(context)
        val capability = when {
            manager == null -> Capability(
                NativeState.UNAVAILABLE, "noWidgets",
                "This phone's home screen does not take widgets.", null
            )
            else -> Capability(
                NativeState.AVAILABLE,
                if (placed > 0) "placed" else "notPlaced",
                if (placed > 0) "The RallaTec widget is on your home screen."
                else "Add the RallaTec widget to your home screen for a quick Add expense.",
                null
            )
        }
        return capability.toJson()
            .put("placed", placed)
            .put("canPin", canPin)
    }

    /* ----- secure store ----- */

    @PluginMethod
    fun secureGet(call: PluginCall) {
        val name = SecretName.fromWire(call.getString("key"))
            ?: return call.reject("That secret is not kept here.", "unknown_key")
        try {
            val value = store.get(name)
            call.resolve(JSObject().put("value", value ?: JSONObject.NULL))
        } catch (e: KeyInvalidatedException) {
            /* The key is no longer usable, so the secret cannot be read back: renew the key
               and report the reset. */
            try {
                renewKey()
            } catch (failed: Exception) {
                return call.reject("The secure storage could not be read.", "secure_store_failed")
            }
            // keyReset tells the page that every stored secret was cleared, not just this one.
            call.resolve(JSObject().put("value", JSONObject.NULL).put("keyReset", true))
        } catch (e: Exception) {
            call.reject("The secure storage could not be read.", "secure_store_failed")
        }
    }

    @PluginMethod
    fun secureSet(call: PluginCall) {
        val name = SecretName.fromWire(call.getString("key"))
            ?: return call.reject("That secret is not kept here.", "unknown_key")
        val value = call.getString("value")
            ?: return call.reject("Nothing to keep.", "no_value")
        try {
            var keyReset = false
            try {
                // Only one retry. If the write under the renewed key also fails, the outer catch
                // rejects, and the other secrets are already gone.
                store.set(name, value)
            } catch (invalidated: KeyInvalidatedException) {
                /* Reset the key, then write this secret afresh. */
                renewKey()
                store.set(name, value)
                keyReset = true
            }
            call.resolve(JSObject().put("keyReset", keyReset))
        } catch (e: Exception) {
            call.reject("The secure storage could not be saved.", "secure_store_failed")
        }
    }

    /**
     * Renew the held key, then clear all ciphertext, which was encrypted under the
     * invalidated key.
     */
    private fun renewKey() {
        // Key first, then ciphertext. Anything left in the store would be unreadable under the new
        // key.
        key.reset()
        store.clear()
    }

    @PluginMethod
    fun secureRemove(call: PluginCall) {
        val name = SecretName.fromWire(call.getString("key"))
            ?: return call.reject("That secret is not kept here.", "unknown_key")
        store.remove(name)
        call.resolve()
    }

    @PluginMethod
    fun secureClear(call: PluginCall) {
        // Clearing comes first, so a failing key reset still leaves no ciphertext behind.
        store.clear()
        /* Renew the key as well; a failure here is ignored. */
        try { key.reset() } catch (e: Exception) { /* store is already clear */ }
        call.resolve()
    }

    /* ----- unlock ----- */

    private fun authenticators(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BIOMETRIC_OR_PASSCODE
        else BIOMETRIC_OR_PASSCODE_PRE_R

    /** What unlocking would actually do here, translated for the person. */
    private fun unlockAbility(): UnlockAbility {
        return when (BiometricManager.from(context).canAuthenticate(authenticators())) {
            // An unknown status is tried anyway. If the prompt cannot run, it answers through
            // onAuthenticationError.
            BiometricManager.BIOMETRIC_SUCCESS,
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> UnlockAbility.READY
            /* Present but not working right now. Transient - say so, do not claim the lock
               cannot be used here. */
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> UnlockAbility.NOT_WORKING_NOW
            /* Nothing set up that the lock could ask for. */
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> UnlockAbility.NO_SCREEN_LOCK
            /* Missing a system update. */
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> UnlockAbility.NEEDS_UPDATE
            else -> UnlockAbility.UNSUPPORTED
        }
    }

    @PluginMethod
    fun lockCheck(call: PluginCall) {
        // A null away time is sent as JSON null.
        val awayMs = away.takeAway()
        call.resolve(
            JSObject()
                .put("awayMs", awayMs ?: JSONObject.NULL)
                .put("lock", AppLockStatus.capability(unlockAbility()).toJson())
        )
    }

    /**
     * Show the biometric / passcode prompt.
     *
     * The first answer wins: the prompt's own result, or the timeout that acts as the safety
     * net for a prompt that never answers. The gate refuses a prompt whose Activity cannot
     * attach a fragment.
     */
    @PluginMethod
    fun authenticate(call: PluginCall) {
        val activity = activity as? FragmentActivity
        val ability = unlockAbility()
        // NOT_WORKING_NOW and NEEDS_UPDATE still try the prompt. Only these two states, or a
        // non-fragment Activity, skip it.
        if (activity == null || ability == UnlockAbility.NO_SCREEN_LOCK || ability == UnlockAbility.UNSUPPORTED) {
            return call.resolve(unlockResult(UnlockOutcome.UNAVAILABLE))
        }
        val title = call.getString("title") ?: "Unlock RallaTec"
        val subtitle = call.getString("subtitle")

        // BiometricPrompt must be built and shown on the main thread.
        activity.runOnUiThread {
            /* The prompt attaches a fragment, which needs a resumed Activity whose state has
               not been saved. */
            if (!PromptGate.canShow(
                    resumed = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                    stateSaved = activity.supportFragmentManager.isStateSaved
                )
            ) {
                return@runOnUiThread call.resolve(unlockResult(UnlockOutcome.CANCELED))
            }
            // The prompt callbacks and the timeout both run on the main thread. The flag still
            // makes a second answer a no-op.
            val settled = AtomicBoolean(false)
            val mainHandler = Handler(Looper.getMainLooper())

            fun answer(outcome: UnlockOutcome) {
                /* First callback wins: a real answer, or the timeout, not both. */
                if (!settled.compareAndSet(false, true)) return
                // This Handler is created for this prompt only, so clearing it removes just this
                // prompt's pending timeout.
                mainHandler.removeCallbacksAndMessages(null)
                // The prompting flag is cleared on every outcome: success, error, timeout or
                // exception.
                away.prompting = false
                call.resolve(unlockResult(outcome))
            }

            /* Tell the away clock a prompt is up before it is built. */
            away.prompting = true

            try {
                val prompt = BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(context),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                            answer(UnlockOutcome.OK)

                        /* A non-matching read, not a verdict. The prompt stays open and the
                           system tells the person; this says nothing. */
                        override fun onAuthenticationFailed() {}

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                            answer(outcome(errorCode))
                    }
                )
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .apply { if (!subtitle.isNullOrBlank()) setSubtitle(subtitle) }
                    .setAllowedAuthenticators(authenticators())
                    .build()
                // The timeout is posted only after authenticate() returns. If authenticate()
                // throws, there is no timeout to cancel.
                prompt.authenticate(info)

                /* Safety net: if the prompt is still open this long, treat it as a
                   cancellation. Cancel the live prompt rather than leaving it on the screen. */
                mainHandler.postDelayed({
                    // Cancelling can trigger onAuthenticationError(ERROR_CANCELED) later. The
                    // settled flag drops that answer because CANCELED is already resolved.
                    try { prompt.cancelAuthentication() } catch (e: Exception) { /* already gone */ }
                    answer(UnlockOutcome.CANCELED)
                }, PROMPT_TIMEOUT_MS)
            } catch (e: Exception) {
                // A throw while building or showing the prompt still resolves the call and clears
                // the prompting flag.
                answer(UnlockOutcome.FAILED)
            }
        }
    }

    /**
     * Cancels of any kind, including the system's own timeout, are reported as CANCELED and not as
     * failures. Error codes not listed here become FAILED.
     */
    private fun outcome(errorCode: Int): UnlockOutcome = when (errorCode) {
        BiometricPrompt.ERROR_TIMEOUT, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED,
        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> UnlockOutcome.CANCELED
        BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> UnlockOutcome.LOCKOUT
        BiometricPrompt.ERROR_NO_BIOMETRICS, BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
        BiometricPrompt.ERROR_HW_NOT_PRESENT -> UnlockOutcome.UNAVAILABLE
        else -> UnlockOutcome.FAILED
    }

    private fun unlockResult(outcome: UnlockOutcome): JSObject =
        JSObject().put("unlocked", outcome == UnlockOutcome.OK).put("reason", outcome.wire)

    /* ----- privacy ----- */

    @PluginMethod
    fun setLockEnabled(call: PluginCall) {
        // A missing or null "enabled" is treated as false.
        val enabled = call.getBoolean("enabled", false) ?: false
        prefs.edit().putBoolean(LOCK_ENABLED, enabled).apply()
        applyRecentsScreenshot(enabled)
        call.resolve()
    }

    /** With the lock on, the recents overview shows no screenshot of the app. */
    private fun applyRecentsScreenshot(lockEnabled: Boolean) {
        // setRecentsScreenshotEnabled exists from API 33 (TIRAMISU). Below that only FLAG_SECURE
        // hides the recents card.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val activity = activity ?: return
        activity.runOnUiThread { activity.setRecentsScreenshotEnabled(!lockEnabled) }
    }

    /** Hide the app's content in the recents overview. */
    @PluginMethod
    fun setHideInRecents(call: PluginCall) {
        val enabled = call.getBoolean("enabled", false) ?: false
        prefs.edit().putBoolean(HIDE_IN_RECENTS, enabled).apply()
        applyHideInRecents(enabled)
        call.resolve()
    }

    private fun applyHideInRecents(enabled: Boolean) {
        val activity = activity ?: return
        // FLAG_SECURE also blocks screenshots and screen recording of the app, not only the
        // recents thumbnail.
        val flag = WindowManager.LayoutParams.FLAG_SECURE
        activity.runOnUiThread {
            if (enabled) {
                activity.window.addFlags(flag)
            } else {
                activity.window.clearFlags(flag)
            }
        }
    }

    /* ----- widget ----- */

    @PluginMethod
    fun setWidget(call: PluginCall) {
        // Missing booleans default to false. headline, detail and updatedAt may be null.
        val data = WidgetData(
            signedIn = call.getBoolean("signedIn", false) ?: false,
            showAmounts = call.getBoolean("showAmounts", false) ?: false,
            headline = call.getString("headline"),
            detail = call.getString("detail"),
            updatedAt = call.getLong("updatedAt")
        )
        WidgetStore(context).write(data)
        // The refresh comes after the write so every placed widget redraws from the new data.
        SpendWidgetProvider.refreshAll(context)
        call.resolve()
    }

    /**
     * Ask the launcher to place the widget. Android shows its own confirmation sheet; a
     * launcher that declines, or a device that cannot pin at all, is not an error - it
     * resolves with requested = false.
     */
    @PluginMethod
    fun pinWidget(call: PluginCall) {
        val manager = AppWidgetManager.getInstance(context)
        val requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager != null && manager.isRequestPinAppWidgetSupported &&
            try {
                // True only means the launcher accepted the request to show its sheet, not that
                // the widget was placed.
                manager.requestPinAppWidget(SpendWidgetProvider.component(context), null, null)
            } catch (e: Exception) {
                false
            }
        call.resolve(JSObject().put("requested", requested))
    }

    companion object {
        private const val PREFS = "rallatec_native_extras"
        private const val LOCK_ENABLED = "lockEnabled"
        private const val HIDE_IN_RECENTS = "hideInRecents"
        private const val SECURE_FOLDER = "rallatec-secure"
        /**
         * 90_000 ms = 90 seconds of an open prompt before it counts as canceled.
         */
        private const val PROMPT_TIMEOUT_MS = 90_000L

        private const val BIOMETRIC_OR_PASSCODE =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        private const val BIOMETRIC_OR_PASSCODE_PRE_R =
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
