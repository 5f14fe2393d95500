package com.rallatec.nativeextras

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import kotlin.jvm.JvmStatic

/**
 * Keeps a launch intent from firing a money/time notification action that no displayed
 * notification backs.
 *
 * [GUARDED] names the two actions that move money or time. Such an action survives only
 * when its launch carries the id of a notification the system is displaying right now;
 * otherwise the library's action, id and payload extras are stripped from the intent, so
 * the app still opens normally without the action.
 */
internal object NotificationActionGuard {

    const val ACTION_EXTRA = "LocalNotificationUserAction"
    const val ID_EXTRA = "LocalNotificationId"

    /** The notification library's own payload extra, spelled as the library spells it. */
    const val NOTIFICATION_EXTRA = "LocalNotficationObject"

    /** The actions that need a displayed notification behind them. */
    val GUARDED: Set<String> = setOf("mark-paid", "snooze-1h")

    /**
     * Whether a notification action may be honoured: any unguarded action is, a guarded one
     * only when [notificationId] is among the [showing] notification ids.
     */
    fun keeps(actionId: String?, notificationId: Int?, showing: Set<Int>): Boolean =
        actionId !in GUARDED || (notificationId != null && showing.contains(notificationId))

    /**
     * Strip a guarded action, together with the library's notification extras, from a main
     * launch intent that no displayed notification backs.
     */
    @JvmStatic
    fun screen(context: Context, intent: Intent?) {
        // Only main launch intents are screened. Any other intent passes through unchanged.
        if (intent == null || intent.action != Intent.ACTION_MAIN) return
        /* A malformed extras bundle can make this throw; treat it as no action. */
        val action = try { intent.getStringExtra(ACTION_EXTRA) } catch (e: Exception) { null } ?: return
        // A missing id is passed as null, so a guarded action without an id is always stripped. An
        // id extra of another type reads as Int.MIN_VALUE.
        if (action in GUARDED && !keeps(
                action,
                if (intent.hasExtra(ID_EXTRA)) intent.getIntExtra(ID_EXTRA, Int.MIN_VALUE) else null,
                showing(context)
            )
        ) {
            // All three extras are removed together, so the library never sees an action without
            // its payload, or the reverse.
            intent.removeExtra(ACTION_EXTRA)
            intent.removeExtra(ID_EXTRA)
            intent.removeExtra(NOTIFICATION_EXTRA)
        }
    }

    /** The ids of the notifications currently displayed; empty when they cannot be read. */
    private fun showing(context: Context): Set<Int> =
        try {
            // activeNotifications lists only this app's notifications that are still displayed.
            context.getSystemService(NotificationManager::class.java)
                ?.activeNotifications
                ?.map { it.id }
                ?.toSet()
                ?: emptySet()
        } catch (e: Exception) {
            // If the list cannot be read, it counts as empty, so guarded actions are stripped and
            // not honoured.
            emptySet()
        }
}
