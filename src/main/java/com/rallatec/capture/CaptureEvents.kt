package com.rallatec.capture

/**
 * Lets the UI refresh when a capture lands while the app is open.
 *
 * This is a hook, not a queue: with no listener set, an emitted event is
 * simply dropped.
 */
object CaptureEvents {
    @Volatile var listener: ((CapturedItem, queued: Int) -> Unit)? = null

    /**
     * The field is read once here, so clearing it concurrently cannot cause a null call.
     */
    fun emit(item: CapturedItem, queued: Int) {
        listener?.invoke(item, queued)
    }
}
