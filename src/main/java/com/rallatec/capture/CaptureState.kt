package com.rallatec.capture

/** Capture state of a channel. The detailed reason is [StatusReason]. */
enum class CaptureState(val wire: String) {
    /**
     * Wire values are written by ChannelStatus.toJson; keep them stable.
     */
    AVAILABLE("available"),

    NEEDS_SETUP("needsSetup"),

    UNAVAILABLE("unavailable"),

    FAILING("failing"),
}
