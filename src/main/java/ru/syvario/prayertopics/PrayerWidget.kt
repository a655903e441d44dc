/*
 * Home-screen widget provider that shows the coming Friday, or today if it is Friday, with up to
 * three items from its topic. build derives everything from the current date and Store.topics. The
 * system's onUpdate and the app's updateAll both use build, and updateAll shares one RemoteViews
 * across all placed widgets. Tapping a widget opens MainActivity with the friday deep link.
 */
package ru.syvario.prayertopics

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Виджет на рабочий стол: ближайшая (или сегодняшняя) пятница и её тема.
 */
class PrayerWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) manager.updateAppWidget(id, build(context))
    }

    companion object {
        /**
         * Anchored at the start, this matches an optional digit and optional space, a capitalised
         * Cyrillic word of one to eight letters, a dot, optional spaces and a digit, as in "Пс.
         * 23" or "1 Ин. 3:16".
         */
        private val REF = Regex("^(\\d\\s?)?[А-ЯЁ][а-яё]{0,7}\\.\\s*\\d")

        /** Перерисовать все виджеты на экране. */
        fun updateAll(c: Context) {
            // Any exception during refresh is swallowed, so a failure leaves widgets showing their
            // previous content and does not affect the caller.
            try {
                val mgr = AppWidgetManager.getInstance(c) ?: return
                val ids = mgr.getAppWidgetIds(ComponentName(c, PrayerWidget::class.java))
                // When no widgets are placed, the views are never built.
                if (ids.isEmpty()) return
                val views = build(c)
                for (id in ids) mgr.updateAppWidget(id, views)
            } catch (_: Exception) { }
        }

        private fun build(c: Context): RemoteViews {
            val today = LocalDate.now()
            val friday = PrayerCalendar.nextFriday(today)
            val theme = PrayerCalendar.themeFor(friday, Store.topics(c))
            // nextFriday uses nextOrSame, so days is 0 to 6. Example: on a Wednesday days is 2,
            // and "widget_in" is formatted with the day-month text and then the number 2.
            val days = ChronoUnit.DAYS.between(today, friday).toInt()
            val whenText = when (days) {
                0 -> Texts.get(c, "widget_today")
                1 -> String.format(Texts.get(c, "widget_tomorrow"), Texts.dayMonth(c, friday))
                else -> String.format(Texts.get(c, "widget_in"), Texts.dayMonth(c, friday), days)
            }
            // Пункты, начинающиеся со ссылки вида «Ин. 3», в виджет не попадают.
            val prayers = theme.items.filter { !REF.containsMatchIn(it) }
                .take(3).joinToString("\n") { "• $it" }
            val views = RemoteViews(c.packageName, R.layout.widget_friday)
            views.setTextViewText(R.id.widget_when, whenText)
            views.setTextViewText(R.id.widget_title, theme.title)
            // At most the first three non-reference items are shown, each bulleted on its own
            // line; if none remain, the field is set to an empty string.
            views.setTextViewText(R.id.widget_items, prayers)
            // тап по виджету → приложение на экране пятницы
            val openIntent = Intent(c, MainActivity::class.java)
                .setData(Uri.parse("prayertopics://friday"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // A fixed request code of 77 combined with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent across rebuilds.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(c, 77,
                openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            return views
        }
    }
}
