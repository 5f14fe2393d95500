package com.rallatec

import androidx.core.app.NotificationManagerCompat
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.rallatec.capture.CaptureEvents
import com.rallatec.capture.CaptureRuntime

/**
 * Robolectric gives each test a new application but keeps the process-wide singletons, which a
 * real process starts without: they are dropped before each test.
 */
fun freshProcess() {
    CaptureRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    CaptureEvents.listener = null
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    NotificationManagerCompat::class.java.apply {
        getDeclaredField("sEnabledNotificationListeners").apply { isAccessible = true }.set(null, null)
        getDeclaredField("sEnabledNotificationListenerPackages").apply { isAccessible = true }.set(null, HashSet<String>())
    }
}

