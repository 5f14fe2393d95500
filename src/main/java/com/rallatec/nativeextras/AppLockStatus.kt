/*
 * Turns each UnlockAbility into a Capability holding a state, a short camelCase reason code (which
 * toJson writes under "reason"), a user-facing message and an optional fallback sentence. The when
 * has no else branch, so it must name every UnlockAbility value, and adding a value forces a new
 * branch here. Only READY carries a null fallback; every other branch points to FALLBACK.
 */
package com.rallatec.nativeextras

/** What a fingerprint, face or screen lock can do for RallaTec, in plain language. */
object AppLockStatus {
    /**
     * This one sentence is shared as the fallback by all four branches that are not READY.
     */
    const val FALLBACK = "Your phone's own screen lock still keeps RallaTec private."

    fun capability(ability: UnlockAbility): Capability =
        when (ability) {
            UnlockAbility.READY ->
                Capability(
                    NativeState.AVAILABLE,
                    "ok",
                    "Your fingerprint, face or phone PIN can unlock RallaTec.",
                    null,
                )
            UnlockAbility.NO_SCREEN_LOCK ->
                Capability(
                    NativeState.NEEDS_SETUP,
                    "noScreenLock",
                    "Your phone has no screen lock. Set a PIN, pattern, password, " +
                        "fingerprint or face in your phone's settings first, " +
                        "then you can lock RallaTec.",
                    FALLBACK,
                )
            // NOT_WORKING_NOW and NEEDS_UPDATE both map to FAILING; only their reason and message
            // tell them apart.
            UnlockAbility.NOT_WORKING_NOW ->
                Capability(
                    NativeState.FAILING,
                    "notWorkingNow",
                    "Unlocking is not working on this phone right now. Try again in a moment.",
                    FALLBACK,
                )
            UnlockAbility.NEEDS_UPDATE ->
                Capability(
                    NativeState.FAILING,
                    "needsUpdate",
                    "Your phone needs a security update before RallaTec can use your fingerprint or face.",
                    FALLBACK,
                )
            UnlockAbility.UNSUPPORTED ->
                Capability(
                    NativeState.UNAVAILABLE,
                    "unsupported",
                    "This phone cannot lock RallaTec.",
                    FALLBACK,
                )
    }
}
