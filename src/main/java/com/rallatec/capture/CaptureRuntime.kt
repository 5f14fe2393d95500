package com.rallatec.capture

import android.content.Context
import android.provider.Telephony
import javax.crypto.SecretKey

/**
 * Process-wide, lazily built capture graph shared by the capture entry points, so every path
 * enqueues into the same encrypted queue with the same key, settings, and live-capture sink.
 *
 * It holds no UI state; it only wires components once per process. Allowlists are read from
 * [CaptureSettings] on every call, so allowlist changes take effect immediately.
 */
class CaptureRuntime private constructor(context: Context) {
  /**
   * The application context avoids a process-wide singleton holding an Activity.
   */
  private val appContext = context.applicationContext

  /** Capture settings and setup health. */
  val settings: CaptureSettings = CaptureSettings(SharedPreferencesStore.of(appContext))

  /**
   * The keystore key is fetched on first encrypt or decrypt, not when the runtime is built.
   */
  private val queueKey: SecretKey by lazy { KeystoreKey.get() }

  /** Encrypted on-device staging queue. */
  val queue: CaptureQueue =
    CaptureQueue(
      storage = SqliteQueueStorage(appContext),
      cipher = AesGcmCipher { queueKey },
      onDropped = settings::recordDropped
    )

  /** Filter, dedupe, and stage live events. */
  val processor: CaptureProcessor =
    CaptureProcessor(
      settings = settings,
      queue = queue,
      sink = CaptureSink { item, pending ->
        CaptureEvents.emit(item, pending)
        // A reminder is scheduled on every live capture, but only while reminders are enabled.
        if (settings.reviewReminder) ReviewReminder.schedule(appContext)
      },
      ownPackage = appContext.packageName,
      defaultSmsPackage = { Telephony.Sms.getDefaultSmsPackage(appContext) }
    )

  companion object {
    @Volatile private var instance: CaptureRuntime? = null

    // Double-checked locking with a volatile field builds one instance. Later calls ignore their
    // context argument.
    fun get(context: Context): CaptureRuntime =
      instance ?: synchronized(this) { instance ?: CaptureRuntime(context).also { instance = it } }
  }
}
