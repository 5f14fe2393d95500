package com.rallatec.capture

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * The optional nudge that captured alerts are waiting. It carries a count and nothing else — never an
 * amount, a merchant, or any other payload content. It is posted after a delay through WorkManager and
 * is best-effort.
 */
object ReviewReminder {

    private const val CHANNEL_ID = "rallatec_capture_review"
    private const val WORK_NAME: String = "rallatec-capture-review-reminder"
    /**
     * A fixed id makes a repost replace the visible reminder and lets clear() cancel it.
     */
    private const val NOTIFICATION_ID = 29_816
    private const val DELAY_MINUTES = 15L

    /**
     * Start the 15-minute countdown if it is not already running. [ExistingWorkPolicy.KEEP] leaves a
     * pending countdown as it is, so repeated calls do not reset the timer.
     */
    fun schedule(context: Context) {
        // Failures are swallowed because the reminder is best-effort.
        try {
            val request = OneTimeWorkRequest.Builder(ReviewReminderWorker::class.java)
                .setInitialDelay(DELAY_MINUTES, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        } catch (_: Exception) {
        }
    }

    /** Stop a pending countdown and remove any posted reminder. */
    fun clear(context: Context) {
        try {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (_: Exception) {
        }
    }

    internal fun post(context: Context, count: Int) {
        // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant. Without it, nothing
        // is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8. Creating one with an id that already exists does not
            // add a second channel, so this can run on every post.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Alerts to review", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // This can be null. The notification then has no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pending = launch?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE is
            // required when targeting Android 12 or later.
            PendingIntent.getActivity(
                context, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_rallatec)
            .setContentTitle(if (count == 1) "1 new alert to review" else "$count new alerts to review")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
