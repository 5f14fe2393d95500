/*
 * Every redraw, whether from the system's update broadcast, a size change or refreshAll, goes
 * through render: it reads the stored snapshot, lets WidgetContent decide the text, and builds
 * both a compact and a full RemoteViews from the same view. On Android 12 and later both layouts
 * go to the launcher together, and on older versions one is picked from the reported minimum
 * height. Taps are wired to activity PendingIntents built by open. Nothing is kept between calls,
 * so each render reads the snapshot afresh.
 */
package com.rallatec.nativeextras

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Home-screen widget showing the latest spend snapshot, with a compact and a
// full layout chosen by the widget's size.
class SpendWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each id gets its own render, so the snapshot is read once per placed widget.
        appWidgetIds.forEach { render(context, manager, it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // newOptions is not read here; on older versions render asks the manager for the options
        // again.
        render(context, manager, appWidgetId)
    }

    companion object {
        private const val OPEN = "home"
        private const val ADD_EXPENSE = "add?type=expense"

        // Redraws every placed widget; does nothing when none is placed.
        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            ids(context, manager).forEach { render(context, manager, it) }
        }

        /**
         * Gives 0 when there is no manager or when looking up the ids fails.
         */
        fun placedCount(context: Context): Int =
            AppWidgetManager.getInstance(context)?.let { ids(context, it).size } ?: 0

        fun component(context: Context): ComponentName =
            ComponentName(context, SpendWidgetProvider::class.java)

        /**
         * Any failure from getAppWidgetIds becomes an empty array, which refreshAll and
         * placedCount treat as no widget placed.
         */
        private fun ids(context: Context, manager: AppWidgetManager): IntArray =
            try {
                manager.getAppWidgetIds(component(context))
            } catch (_: Exception) {
                IntArray(0)
            }

        private fun render(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            val snapshot = WidgetStore(context).read()
            val now = System.currentTimeMillis()
            // The lambda runs only for a stale figure and formats the day and short month in the
            // UK locale, such as "3 Mar".
            val view = WidgetContent.decide(snapshot, now) { updatedAt ->
                context.getString(
                    R.string.rallatec_widget_last_updated,
                    SimpleDateFormat("d MMM", Locale.UK).format(Date(updatedAt))
                )
            }
            val compact = views(context, view, compactLayout = true)
            val full = views(context, view, compactLayout = false)
            // Older versions fall back to the full layout when no height is reported (0); a
            // minimum height of 80 gives compact and 100 gives full.
            manager.updateAppWidget(
                appWidgetId,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 and later pick the layout by the widget's size.
                    RemoteViews(mapOf(SizeF(110.0f, 40.0f) to compact, SizeF(180.0f, 100.0f) to full))
                } else {
                    // Older versions: pick one layout from the reported minimum height.
                    if (manager.getAppWidgetOptions(appWidgetId)
                            ?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                            ?.let(WidgetContent::isCompact) == true
                    ) compact else full
                }
            )
        }

        private fun views(
            context: Context,
            view: WidgetView,
            compactLayout: Boolean
        ): RemoteViews {
            val views = RemoteViews(
                context.packageName,
                if (compactLayout) R.layout.rallatec_widget_small else R.layout.rallatec_widget
            )
            // The layouts hold the static parts; this only fills in the data
            // and routes taps through deep links.
            views.setTextViewText(R.id.rallatec_widget_headline, view.headline ?: "")
            // With no figure the headline is removed from the layout rather than left as empty
            // text.
            views.setViewVisibility(
                R.id.rallatec_widget_headline,
                if (view.showsFigure) View.VISIBLE else View.GONE
            )
            if (!compactLayout) {
                // The detail slot carries the view's secondLine, which is either the detail text
                // or the last-updated words.
                views.setTextViewText(R.id.rallatec_widget_detail, view.secondLine ?: "")
                views.setViewVisibility(
                    R.id.rallatec_widget_detail,
                    if (view.secondLine != null) View.VISIBLE else View.GONE
                )
                // The Open button shows only when there is no figure.
                views.setViewVisibility(
                    R.id.rallatec_widget_open,
                    if (view.showsFigure) View.GONE else View.VISIBLE
                )
                // The root and Open taps carry identical intents, so only their distinct request
                // codes keep them from sharing one PendingIntent under FLAG_UPDATE_CURRENT.
                views.setOnClickPendingIntent(
                    R.id.rallatec_widget_open,
                    open(context, OPEN, requestCode = 2)
                )
            }
            views.setOnClickPendingIntent(
                R.id.rallatec_widget_root,
                open(context, OPEN, requestCode = 1)
            )
            views.setOnClickPendingIntent(
                R.id.rallatec_widget_add,
                open(context, ADD_EXPENSE, requestCode = 3)
            )
            return views
        }

        // Opens the app on rallatec://open/<route>, pinned to this package
        // and, when known, its launch activity.
        private fun open(context: Context, route: String, requestCode: Int): PendingIntent {
            // Null when the package has no launch intent; the intent is then pinned by package
            // alone.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component
            return PendingIntent.getActivity(
                context,
                requestCode,
                Intent(Intent.ACTION_VIEW, Uri.parse("rallatec://open/$route")).apply {
                    setPackage(context.packageName)
                    if (launch != null) component = launch
                    // A widget tap starts the activity from outside any activity, which needs
                    // NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
