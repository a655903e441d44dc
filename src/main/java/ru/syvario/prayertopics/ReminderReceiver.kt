/*
 * Turns reminder broadcasts into notifications, choosing the text by the "kind" extra and filling
 * it from stored settings and topics through Notifier. Friday, thursday, communion and backup
 * reminders use fixed ids 1 to 4, while hour and personal reminders take their id from the "nid"
 * extra, so a repeat replaces the earlier one. After any kind, including unrecognised ones, all
 * reminders are rescheduled and the widget is redrawn. A broadcast without a kind returns before
 * doing any of that.
 */
package ru.syvario.prayertopics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.time.LocalDate

/** Приём напоминаний и сборка текста уведомления из данных. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val kind = intent.getStringExtra("kind") ?: return
        val settings = Store.settings(context)
        // The silent setting sends every kind to the silent channel, which also overrides the
        // personal channel below.
        val silent = settings.optBoolean("silent", false)
        val channel = if (silent) Notifier.CHANNEL_SILENT else Notifier.CHANNEL_MAIN
        val topics = Store.topics(context)

        when (kind) {
            "friday", "thursday" -> {
                // A missing or malformed date falls back to the next Friday from today.
                val date = parseDate(intent.getStringExtra("date"))
                val theme = PrayerCalendar.themeFor(date, topics)
                val isFri = kind == "friday"
                val title = Texts.get(context, if (isFri) "friday_today" else "friday_tomorrow")
                // trim drops the trailing newline when the theme has no items.
                val body = buildString {
                    append(theme.title)
                    append("\n")
                    append(theme.items.joinToString("\n") { "• $it" })
                }.trim()
                // Separate ids let the Thursday and Friday notifications be shown at the same
                // time.
                Notifier.show(context, if (isFri) 1 else 2, title, body, channel,
                    "prayertopics://friday")
            }
            "communion" -> {
                // A missing or blank communionTitle in the topics data falls back to the default
                // name.
                val title = topics.optString("communionTitle").ifBlank { "Вечеря Господня" }
                val tomorrow = String.format(Texts.get(context, "communion_tomorrow"), title)
                Notifier.show(context, 3, tomorrow, Texts.get(context, "communion_text"), channel)
            }
            "backup" -> {
                Notifier.show(context, 4, Texts.get(context, "backup_title"),
                    Texts.get(context, "backup_text"), channel, "prayertopics://backup")
            }
            "hour" -> {
                val friday = PrayerCalendar.nextFriday(LocalDate.now())
                val theme = PrayerCalendar.themeFor(friday, topics)
                // Different nid values let several hour reminders be shown at once; without the
                // extra, id 20 is used.
                val nid = intent.getIntExtra("nid", ReminderScheduler.RC_HOUR_BASE)
                Notifier.show(context, nid, Texts.get(context, "prayer_hour"),
                    String.format(Texts.get(context, "prayer_hour_text"), theme.title),
                    channel, "prayertopics://prayers")
            }
            "personal" -> {
                // Personal reminders default to id 1000, a missing title uses the localized
                // "personal" text, and a missing text gives an empty body.
                val id = intent.getIntExtra("nid", ReminderScheduler.RC_PERSONAL_BASE)
                val title = intent.getStringExtra("title") ?: Texts.get(context, "personal")
                val text = intent.getStringExtra("text") ?: ""
                val ch = if (silent) Notifier.CHANNEL_SILENT else Notifier.CHANNEL_PERSONAL
                Notifier.show(context, id, title, text, ch, "prayertopics://diary")
            }
        }
        // Перепланировать напоминания и перерисовать виджет на рабочем столе.
        ReminderScheduler.scheduleAll(context)
        PrayerWidget.updateAll(context)
    }

    /**
     * LocalDate.parse expects ISO form such as "2025-05-30". A null string also throws and is
     * caught here, so this method always returns a date.
     */
    private fun parseDate(s: String?): LocalDate {
        try { return LocalDate.parse(s) } catch (e: Exception) { }
        return PrayerCalendar.nextFriday(LocalDate.now())
    }
}
