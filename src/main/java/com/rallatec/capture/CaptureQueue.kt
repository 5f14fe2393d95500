package com.rallatec.capture

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONObject

/**
 * The reliable staging layer between the listener service and app review.
 *
 * Responsibilities:
 *  - **Durable**: items live in durable storage, so they survive process death.
 *  - **Encrypted at rest**: every payload is sealed with [cipher] before storage, so no raw finance
 *    body is readable from the queue file.
 *  - **Idempotent**: rows are keyed by [IdempotencyKey]; re-enqueueing the same event is a no-op, so a
 *    listener firing twice never double counts.
 *  - **Local only**: this type only writes locally.
 *  - **Bounded**: guarded by item count and age so it can never grow without limit; drops are
 *    reported through [onDropped].
 *
 * @param storage durable row storage.
 * @param cipher seals payloads at rest.
 * @param clock returns now in epoch milliseconds; injectable for deterministic tests.
 * @param maxItems hard cap; oldest items are dropped first once exceeded.
 * @param maxAgeMillis items older than this are dropped.
 * @param warnBeforeMillis how long before age pruning an item counts as expiring soon.
 * @param onDropped called with the number of pruned items and the current time.
 */
class CaptureQueue(
  private val storage: QueueStorage,
  private val cipher: PayloadCipher,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val maxItems: Int = DEFAULT_MAX_ITEMS,
  private val maxAgeMillis: Long = DEFAULT_MAX_AGE_MILLIS,
  private val warnBeforeMillis: Long = DEFAULT_WARN_BEFORE_MILLIS,
  private val onDropped: (Int, Long) -> Unit = { _, _ -> }
) {
  /** How many days an item is kept before age pruning. */
  val keepDays: Int get() = (maxAgeMillis / 86_400_000L).toInt()

  /** Stages one item. Returns [EnqueueResult.DUPLICATE] without re-writing if the event was already staged. */
  @Synchronized
  @Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
  )
  fun enqueue(item: CapturedItem): EnqueueResult {
    val plaintext = item.toJson().toString().toByteArray(Charsets.UTF_8)
    // The row id is bound as associated data. A payload copied under another id fails to decrypt,
    // and drain then deletes it.
    val sealed = cipher.encrypt(plaintext, associatedData = item.id.toByteArray(Charsets.UTF_8))
    val inserted =
      storage.insertIfAbsent(
        QueueRow(id = item.id, capturedAt = item.capturedAt, payload = sealed)
      )
    // Bounds are enforced after the insert, so the item cap holds including the new row.
    enforceBounds()
    return if (inserted) EnqueueResult.ADDED else EnqueueResult.DUPLICATE
  }

  /**
   * Reads all pending items without removing them. Items that fail to decrypt or parse are
   * dropped from storage so a single corrupt row can never block the rest of the queue.
   */
  @Synchronized
  fun drain(): DrainResult {
    // Pruning first means expired rows are never returned.
    enforceBounds()
    val items = mutableListOf<CapturedItem>()
    val bad = mutableListOf<String>()
    for (row in storage.readAll()) {
      try {
        val plaintext = cipher.decrypt(row.payload, associatedData = row.id.toByteArray(Charsets.UTF_8))
        items.add(CapturedItem.fromJson(JSONObject(String(plaintext, Charsets.UTF_8))))
      } catch (_: Exception) {
        bad.add(row.id)
      }
    }
    // Corrupt rows are removed here and only counted in the result; they do not go through
    // onDropped.
    if (bad.isNotEmpty()) storage.delete(bad)
    return DrainResult(items, bad.size)
  }

  /** Removes the items with the given ids and returns how many were deleted. */
  @Synchronized
  fun ack(ids: Collection<String>): Int = if (ids.isEmpty()) 0 else storage.delete(ids.distinct())

  @Synchronized
  fun count(): Int {
    enforceBounds()
    return storage.count()
  }

  /** Items old enough to fall off within [warnBeforeMillis] - drives the "expiring soon" notice. */
  @Synchronized
  fun expiringSoon(): Int {
    enforceBounds()
    // With the defaults, 14 days minus 3 days is 11 days, so rows older than now minus 11 days
    // count as expiring. If the warning window exceeds the maximum age, the subtraction clamps to
    // 0 and every row up to now counts.
    val olderThan = clock() - (maxAgeMillis - warnBeforeMillis).coerceAtLeast(0)
    return storage.countOlderThan(olderThan)
  }

  /** Wipes every staged item. */
  @Synchronized
  fun clear() {
    // A full wipe is not reported through onDropped.
    storage.clear()
  }

  private fun enforceBounds() {
    val now = clock()
    // Age and count pruning are summed, so a single callback reports both.
    val removed = storage.deleteOlderThan(now - maxAgeMillis) + storage.trimToNewest(maxItems)
    if (removed > 0) onDropped(removed, now)
  }

  companion object {
    const val DEFAULT_MAX_ITEMS = 500
    /**
     * 14 days = 1,209,600,000 ms.
     */
    const val DEFAULT_MAX_AGE_MILLIS = 14L * 24 * 60 * 60 * 1000
    /** Warn when an item is within three days of falling off the 14-day queue. */
    const val DEFAULT_WARN_BEFORE_MILLIS = 3L * 24 * 60 * 60 * 1000
  }
}
