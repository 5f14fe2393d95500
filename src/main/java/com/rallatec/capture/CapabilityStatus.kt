/*
 * Turns plain device facts, the consent lists and an optional recorded failure into one
 * ChannelStatus per channel. Both notification and sms run an ordered series of early returns, so
 * the first unmet condition decides the state and later checks are never reached. A recorded
 * failure only matters once every setup condition passes, and only the AVAILABLE result carries no
 * fallback text. Both channels use failing for the FAILING case, which exposes the failure code as
 * healthCode.
 */
package com.rallatec.capture

/**
 * Derives the capture status shown for each channel from the device
 * environment, the allowlists and the last recorded failure.
 */
object CapabilityStatus {

    /** Shown alongside a status when automatic capture is not working. */
    const val FALLBACK =
        "You can still forward the alert, paste it, or add the expense by hand."

    /**
     * lastCaptureAt is passed through only on the FAILING and AVAILABLE results; the setup results
     * do not pass it.
     */
    fun notification(
        env: CaptureEnvironment,
        allowlists: Allowlists,
        failure: CaptureFailure?,
        lastCaptureAt: Long?,
    ): ChannelStatus {
        val channel = Channel.NOTIFICATION

        // Without listener access nothing can be read, so this check wins even when the allowlists
        // are empty.
        if (!env.listenerAccessGranted) {
            return ChannelStatus(
                channel = channel,
                state = CaptureState.NEEDS_SETUP,
                reason = StatusReason.LISTENER_ACCESS_OFF,
                summary = "Allow RallaTec to read notifications so bank and " +
                    "wallet alerts can be added for you to review.",
                fallback = FALLBACK,
            )
        }

        // Listener access without a single allowed app still needs setup
        // rather than showing as available.
        if (allowlists.packages.isEmpty() && (!allowlists.includeDefaultSmsApp || allowlists.senders.isEmpty())) {
            // Reached only with no allowed packages and no usable default-SMS route. For example,
            // empty packages with includeDefaultSmsApp true and senders {"BANK"} skips this
            // return, while the same lists with includeDefaultSmsApp false return here.
            return ChannelStatus(
                channel = channel,
                state = CaptureState.NEEDS_SETUP,
                reason = StatusReason.NO_APPS_ALLOWED,
                summary = "Choose which bank and wallet apps RallaTec may read.",
                fallback = FALLBACK,
            )
        }

        // Checked after setup, so a stale failure never masks a missing permission or an empty
        // list.
        if (failure != null) return failing(channel, failure, lastCaptureAt)

        return ChannelStatus(
            channel = channel,
            state = CaptureState.AVAILABLE,
            reason = StatusReason.OK,
            summary = "Reading alerts from the apps you chose. Anything else is ignored.",
            fallback = null,
            lastCaptureAt = lastCaptureAt,
        )
    }

    fun sms(
        env: CaptureEnvironment,
        allowlists: Allowlists,
        failure: CaptureFailure?,
        lastCaptureAt: Long?,
    ): ChannelStatus {
        val channel = Channel.SMS

        // Checks run from build, to hardware, to permission, to senders; the first two yield
        // UNAVAILABLE rather than NEEDS_SETUP.
        if (!env.smsInBuild) {
            return ChannelStatus(
                channel = channel,
                state = CaptureState.UNAVAILABLE,
                reason = StatusReason.SMS_NOT_IN_THIS_BUILD,
                summary = "Reading bank texts is not part of this version of the app. Alerts from your bank apps are still read.",
                fallback = FALLBACK,
            )
        }

        if (!env.hasTelephony) {
            return ChannelStatus(
                channel = channel,
                state = CaptureState.UNAVAILABLE,
                reason = StatusReason.NO_TELEPHONY,
                summary = "This device cannot receive text messages.",
                fallback = FALLBACK,
            )
        }

        if (!env.receiveSmsGranted) {
            return ChannelStatus(
                channel = channel,
                state = CaptureState.NEEDS_SETUP,
                reason = StatusReason.SMS_PERMISSION_DENIED,
                summary = "Allow RallaTec to receive text messages so bank " +
                    "texts from the senders you choose can be added for review.",
                fallback = FALLBACK,
            )
        }

        // Receiving granted but no senders chosen: every message would be
        // dropped, so this must not read as "active".
        if (allowlists.senders.isEmpty()) {
            // canImportSms follows readSmsGranted even here, unlike the earlier returns, which do
            // not pass it.
            return ChannelStatus(
                channel = channel,
                state = CaptureState.NEEDS_SETUP,
                reason = StatusReason.NO_SENDERS_ALLOWED,
                summary = "Choose which senders RallaTec may read texts from.",
                fallback = FALLBACK,
                canImportSms = env.readSmsGranted,
            )
        }

        // readSmsGranted is forwarded so a failing SMS channel can still offer import; the
        // notification path relies on the false default.
        if (failure != null) return failing(channel, failure, lastCaptureAt, env.readSmsGranted)

        return ChannelStatus(
            channel = channel,
            state = CaptureState.AVAILABLE,
            reason = StatusReason.OK,
            summary = "Reading texts from the senders you chose. Everyone else's " +
                "texts are ignored.",
            fallback = null,
            canImportSms = env.readSmsGranted,
            lastCaptureAt = lastCaptureAt,
        )
    }

    /**
     * Shared by both channels, so the summary mentions alerts even for SMS; the failure-specific
     * detail travels only in healthCode.
     */
    private fun failing(
        channel: Channel,
        failure: CaptureFailure,
        lastCaptureAt: Long?,
        canImport: Boolean = false,
    ) = ChannelStatus(
        channel = channel,
        state = CaptureState.FAILING,
        reason = StatusReason.FAILING,
        summary = "Reading alerts stopped working, so some may be missed. " +
            "Open RallaTec to try again.",
        fallback = FALLBACK,
        canImportSms = canImport,
        lastCaptureAt = lastCaptureAt,
        healthCode = failure.code,
    )
}
