package com.rallatec.capture

/**
 * Facts gathered from the device, as plain values, so the status derivation
 * can work without a running device or a permission grant.
 */
class CaptureEnvironment(
    val smsInBuild: Boolean,
    val hasTelephony: Boolean,
    val receiveSmsGranted: Boolean,
    val readSmsGranted: Boolean,
    val listenerAccessGranted: Boolean,
)
