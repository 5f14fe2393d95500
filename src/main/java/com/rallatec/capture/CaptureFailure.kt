package com.rallatec.capture

/**
 * A failure in the capture pipeline, reduced to something Settings can show:
 * a stable [code] and when it happened.
 */
class CaptureFailure(
    val channel: Channel,
    val code: String,
    val at: Long,
)
