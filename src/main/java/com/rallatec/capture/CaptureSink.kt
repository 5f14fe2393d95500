package com.rallatec.capture

/**
 * Receives each captured item together with the number of queued items.
 */
fun interface CaptureSink {
    /**
     * As a fun interface, this can be implemented with a lambda.
     */
    fun onCaptured(item: CapturedItem, queued: Int)
}
