package com.rallatec.capture

/** Minimal persistence for the queue: opaque rows with a capture timestamp. */
interface QueueStorage {
    /**
     * The Boolean reports whether this row was stored.
     */
    fun insertIfAbsent(row: QueueRow): Boolean

    fun readAll(): List<QueueRow>

    fun delete(ids: Collection<String>): Int

    fun clear()

    fun count(): Int

    fun countOlderThan(cutoff: Long): Int

    fun deleteOlderThan(cutoff: Long): Int

    fun trimToNewest(max: Int): Int
}
