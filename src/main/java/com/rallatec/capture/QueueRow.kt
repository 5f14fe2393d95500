package com.rallatec.capture

/** One stored row: an opaque id, its capture time, and the encrypted payload blob. */
class QueueRow(val id: String, val capturedAt: Long, val payload: ByteArray)
