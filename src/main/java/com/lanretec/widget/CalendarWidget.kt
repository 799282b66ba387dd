/*
 * Draws a home-screen widget with today's weekday and day-month, in the locale from
 * Constants.currentCountry, and makes a tap open MainActivity. The system's own update callback
 * and the app's update broadcast without ids both end in the private update. It builds one
 * RemoteViews and pushes it to the given widget ids. notifyWidgetDataChanged first looks up every
 * id placed for this provider.
 */
package com.lanretec.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.lanretec.MainActivity
import com.lanretec.R
import com.lanretec.util.Constants
import com.lanretec.util.FormatUtils

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle

/** Home-screen widget showing today's weekday and date; a tap opens MainActivity. */
class CalendarWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        update(context, appWidgetManager, appWidgetIds)

    /** The daily alarm (AlarmSchedulerService.startWidgetUpdateAlarm) sends the update action without ids. */
    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider only dispatches to onUpdate when the ids extra is present, so a
        // broadcast without ids is handled here by looking the ids up; anything else goes to the
        // normal provider dispatch.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            notifyWidgetDataChanged(context)
        } else {
            super.onReceive(context, intent)
        }
    }

    companion object {
        /** Redraws every placed widget with today's date. */
        fun notifyWidgetDataChanged(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            update(context, manager, manager.getAppWidgetIds(ComponentName(context, CalendarWidget::class.java)))
        }

        private fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // No widgets are placed, so no views are built.
            if (ids.isEmpty()) return
            val locale = Constants.currentCountry
            val today = LocalDate.now()
            val views = RemoteViews(context.packageName, R.layout.widget_calendar)
            views.setTextViewText(
                R.id.widgetDayName, FormatUtils.firstLetterUpperCase(today.dayOfWeek.getDisplayName(TextStyle.FULL, locale))
            )
            views.setTextViewText(R.id.widgetDate, today.format(DateTimeFormatter.ofPattern("d MMMM", locale)))
            // Request code 0 and an intent without extras give every widget the same
            // PendingIntent; FLAG_IMMUTABLE stops the intent from being filled in by the sender.
            val openApp = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widgetRoot, openApp)
            manager.updateAppWidget(ids, views)
        }
    }
}
