package com.rallatec.capture

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * The single decision point every captured SMS and notification passes through. It answers two
 * questions in order:
 *
 * 1. Is this sender/package one the user allowed? Nothing outside the allowlist is read or stored.
 * 2. Is this one of the items worth keeping? If so it is encrypted into the queue for app review;
 *    otherwise it is dropped and never written down.
 *
 * It returns a [CaptureOutcome] instead of throwing so every branch stays observable from unit
 * tests. Storage failures are recorded in the setup health and surfaced as a failed outcome rather
 * than crashing the listener.
 *
 * @param settings capture settings, read for the live allowlist each call.
 * @param queue the encrypted staging queue.
 * @param filter the on-device privacy filter.
 * @param sink optional live-capture notifier; null for headless flushes and tests.
 * @param clock now in epoch milliseconds.
 * @param ownPackage this app's package; its own notifications are ignored.
 * @param defaultSmsPackage returns the current default SMS app's package.
 */
class CaptureProcessor(
  private val settings: CaptureSettings,
  private val queue: CaptureQueue,
  private val filter: PrivacyFilter = PrivacyFilter(),
  private val sink: CaptureSink? = null,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val ownPackage: String,
  private val defaultSmsPackage: () -> String?
) {
  // Storage errors never escape store(), which turns them into a failed outcome.
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun onSms(
    address: String?,
    timestamp: Long,
    origin: Origin,
    readBody: () -> String?
  ): CaptureOutcome {
    val allowlists = settings.allowlists
    if (!SenderMatcher.matches(address, allowlists.senders)) return CaptureOutcome.NotAllowed
    // The non-null assertion assumes a matching address is never null. Trimming keeps the stored
    // sender and the idempotency key free of stray whitespace.
    val sender = address!!.trim()

    // A null body and a whitespace-only body are both treated as empty and ignored before the
    // filter sees them.
    val body = readBody()?.trim().orEmpty()
    if (body.isEmpty()) return CaptureOutcome.Ignored

    val verdict = filter.evaluate(body)
    if (!verdict.keep) return CaptureOutcome.Dropped(verdict)

    // The key uses the trimmed sender and body, so the same message read twice with different
    // padding maps to one queue row.
    return store(
      CapturedItem(
        IdempotencyKey.compute(settings.deviceId, sender, timestamp, body),
        Channel.SMS,
        sender,
        null,
        null,
        body,
        null,
        timestamp,
        null,
        ContentStatus.OK,
        false,
        origin,
        clock(),
        settings.ownerId
      )
    )
  }

  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun onNotification(raw: RawNotification): CaptureOutcome {
    // The app's own notifications are rejected before any allowlist check, so they are never
    // stored even if the package is allowlisted.
    if (raw.packageName == ownPackage) return CaptureOutcome.Ignored
    if (raw.isOngoing || raw.isGroupSummary) return CaptureOutcome.Ignored

    val allowlists = settings.allowlists
    val title = clean(raw.title)
    val text = clean(raw.text)
    val bigText = clean(raw.bigText)

    // An allowed package is recorded under its own name; the default SMS app is recorded under
    // the sender shown in the title, and only if that sender is allowed.
    val observedPackage: String
    val viaDefaultSmsApp: Boolean
    if (SenderMatcher.matchesPackage(raw.packageName, allowlists.packages)) {
      observedPackage = raw.packageName
      viaDefaultSmsApp = false
    } else {
      // The default SMS app is resolved only when the package is not allowlisted on its own.
      if (!allowlists.includeDefaultSmsApp || raw.packageName != defaultSmsPackage()) {
        return CaptureOutcome.NotAllowed
      }
      if (!SenderMatcher.matches(title, allowlists.senders)) return CaptureOutcome.NotAllowed
      // The non-null assertion assumes a matching title is never null.
      observedPackage = title!!
      viaDefaultSmsApp = true
    }
    // A zero or negative event time falls back to the post time.
    val eventTime = if (raw.whenTime > 0) raw.whenTime else raw.postTime

    // Hidden notifications are stored before the empty-text check and the privacy filter. They use
    // an empty body in the key, so two hidden notifications from one sender with the same event
    // time collapse into one row.
    if (Redaction.isHidden(title, text, bigText)) {
      return store(
        CapturedItem(
          IdempotencyKey.compute(settings.deviceId, observedPackage, eventTime, ""),
          Channel.NOTIFICATION,
          observedPackage,
          raw.packageName,
          null,
          null,
          null,
          eventTime,
          raw.postTime,
          ContentStatus.CONTENT_HIDDEN_BY_ANDROID,
          viaDefaultSmsApp,
          Origin.LIVE,
          clock(),
          settings.ownerId
        )
      )
    }

    // A title alone carries no content to keep.
    if (text == null && bigText == null) return CaptureOutcome.Ignored

    val verdict = filter.evaluate(title, text, bigText)
    if (!verdict.keep) return CaptureOutcome.Dropped(verdict)

    // Null parts are skipped before joining, so the key does not change with how many fields were
    // present.
    val lines = listOfNotNull(title, text, bigText)
    return store(
      CapturedItem(
        IdempotencyKey.compute(settings.deviceId, observedPackage, eventTime, lines.joinToString("\n")),
        Channel.NOTIFICATION,
        observedPackage,
        raw.packageName,
        title,
        text,
        bigText,
        eventTime,
        raw.postTime,
        ContentStatus.OK,
        viaDefaultSmsApp,
        Origin.LIVE,
        clock(),
        settings.ownerId
      )
    )
  }

  private fun store(item: CapturedItem): CaptureOutcome {
    // Any exception from the queue is recorded in setup health rather than thrown to the listener.
    val result = try {
      queue.enqueue(item)
    } catch (error: Exception) {
      settings.recordFailure(item.channel, FAILURE_STORAGE, clock())
      return CaptureOutcome.Failed(FAILURE_STORAGE)
    }
    // A duplicate still counts as success, because the storage path worked.
    settings.recordSuccess(item.channel, clock())
    if (result == EnqueueResult.DUPLICATE) return CaptureOutcome.Duplicate(item)
    // A failed count is reported as 0 rather than failing an item that was already stored.
    val pending = try { queue.count() } catch (_: Exception) { 0 }
    // Only live items notify the sink, so headless flushes stay silent.
    if (item.origin == Origin.LIVE) sink?.onCaptured(item, pending)
    return CaptureOutcome.Stored(item, pending)
  }

  private fun clean(value: String?): String? = value?.trim()?.ifEmpty { null }

  companion object {
    const val FAILURE_STORAGE = "storage_error"
  }
}
