package com.rallatec.nativeextras

/**
 * The safety decision for showing the biometric unlock prompt: the Activity must be
 * RESUMED **and** its FragmentManager must not have saved its state.
 *
 * BiometricPrompt attaches a DialogFragment to the Activity's FragmentManager, which throws
 * IllegalStateException outside that window. A refused prompt is never a silent success:
 * the caller resolves the unlock as canceled.
 *
 * Pure and dependency-free so the decision can be unit tested.
 */
internal object PromptGate {
    /**
     * Example: resumed = true with stateSaved = true (after onSaveInstanceState) gives false. Only
     * resumed and unsaved gives true.
     */
    fun canShow(resumed: Boolean, stateSaved: Boolean): Boolean = resumed && !stateSaved
}
