package com.rallatec.capture

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs the reminder once the countdown elapses. It re-reads the live backlog at fire time and posts
 * only when reminders are on, the app is in the background and the backlog is non-empty.
 */
class ReviewReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            val runtime = CaptureRuntime.get(applicationContext)
            // Settings, foreground state and backlog are read when the work runs, not when it was
            // scheduled. A reminder switched off in the meantime posts nothing.
            if (runtime.settings.reviewReminder && !AppState.inForeground) {
                val backlog = runtime.queue.count()
                if (backlog > 0) ReviewReminder.post(applicationContext, backlog)
            }
            Result.success()
        } catch (_: Exception) {
            // Failures also report success, so WorkManager does not retry the reminder.
            Result.success()
        }
    }
}
