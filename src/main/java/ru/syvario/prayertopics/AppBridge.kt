/*
 * Exposes methods that a WebView page calls through JavaScript, each forwarding to the activity,
 * storage, reminder scheduler, widget, notifier or a system intent. These calls arrive on a
 * background thread, so anything touching the UI or starting activities is posted with
 * runOnUiThread, while storage, scheduling and widget updates run on the calling thread. Results
 * reach the page either as return values or later through callJs, guarded by "window.App &&" so a
 * page without App ignores them. Every activity launch goes through start, which reports failures
 * back to the page as an error code.
 */
package ru.syvario.prayertopics

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import android.webkit.JavascriptInterface
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * JavaScript-мост между веб-интерфейсом и машинным слоем.
 */
class AppBridge(private val activity: MainActivity) {

    /**
     * Evaluated on each access; the application context goes to Store, the scheduler, the widget
     * and the notifier, while launches use the activity itself.
     */
    private val ctx get() = activity.applicationContext

    // ---- жизненный цикл -------------------------------------------------------------------

    @JavascriptInterface
    fun ready(): String = activity.onPageReady()

    // ---- темы -----------------------------------------------------------------------------

    @JavascriptInterface
    fun getTopics(): String = Store.topicsJson(ctx)

    /**
     * The value is turned into text with toString, so the page has to parse it.
     */
    @JavascriptInterface
    fun lastSync(): String = Store.lastSync(ctx).toString()

    @JavascriptInterface
    fun appVersion(): String = BuildConfigInfo.VERSION

    @JavascriptInterface
    fun syncTopics() {
        // Sync runs on its own thread so the bridge call returns at once. Reminders and the widget
        // are refreshed only after a successful sync, but the page is told the result in both
        // cases.
        Thread {
            val res = TopicsSync.sync(ctx)
            if (res.error == null) {
                ReminderScheduler.scheduleAll(ctx)
                PrayerWidget.updateAll(ctx)
            }
            // The error is JSON-quoted into a string literal, so quotes or newlines in the message
            // cannot break the script; success is sent as the literal null.
            activity.callJs("window.App && App.onSyncResult(${if (res.error == null) "null" else JSONObject.quote(res.error)})")
        }.start()
    }

    // ---- напоминания ----------------------------------------------------------------------

    @JavascriptInterface
    fun saveReminderSettings(json: String) {
        // Settings are saved first, then reminders are rescheduled and the widget redrawn.
        Store.saveSettings(ctx, json)
        ReminderScheduler.scheduleAll(ctx)
        PrayerWidget.updateAll(ctx)
    }

    @JavascriptInterface
    fun savePersonalReminders(json: String) {
        // Unlike reminder settings, saving personal reminders does not redraw the widget.
        Store.savePersonal(ctx, json)
        ReminderScheduler.scheduleAll(ctx)
    }

    /**
     * Returns false when the notification service is not available.
     */
    @JavascriptInterface
    fun notificationsGranted(): Boolean =
        ctx.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false

    @JavascriptInterface
    fun requestNotifications() { activity.runOnUiThread { activity.askNotificationPermission() } }

    @JavascriptInterface
    fun openNotificationSettings() {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        start(i)
    }

    // ---- точные будильники ----------------------------------------------------------------

    @JavascriptInterface
    fun exactAlarmsAllowed(): Boolean = ReminderScheduler.canExact(ctx)

    @JavascriptInterface
    fun openExactAlarmSettings() {
        // This settings screen exists only from API 31; on older versions nothing opens and the
        // page gets no error.
        if (Build.VERSION.SDK_INT >= 31) {
            start(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")))
        }
    }

    // ---- календарь ------------------------------------------------------------------------

    /**
     * Открывает форму нового события календаря через `ACTION_INSERT`. `start` — пустая строка для
     * события на весь день, либо локальное `HH:mm` (тогда `end` — локальное `HH:mm` конца). Время
     * переводится в эпоху по системному часовому поясу.
     */
    @JavascriptInterface
    fun addToCalendar(title: String, description: String, date: String, start: String, end: String) {
        // A date that LocalDate cannot parse (ISO yyyy-MM-dd) ends the call silently without
        // opening the calendar.
        val d = try { LocalDate.parse(date) } catch (e: Exception) { return }
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
        if (start.isBlank()) {
            // All-day bounds are UTC midnights: date d gives d 00:00Z to (d+1) 00:00Z, whatever
            // the device zone.
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        } else {
            val zone = ZoneId.systemDefault()
            // A bad start falls back to 09:00 and a bad end to one hour after the start, so start
            // "x" with end "x" becomes 09:00–10:00.
            val startTime = try { LocalTime.parse(start) } catch (e: Exception) { LocalTime.of(9, 0) }
            val endTime = try { LocalTime.parse(end) } catch (e: Exception) { startTime.plusHours(1) }
            // Конец не позже начала — событие переходит через полночь.
            val endDate = if (endTime.isAfter(startTime)) d else d.plusDays(1)
            // Times are read in the system zone, so 22:00 to 01:00 ends at 01:00 on the next day,
            // and equal start and end give a 24-hour event.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, LocalDateTime.of(d, startTime).atZone(zone).toInstant().toEpochMilli())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, LocalDateTime.of(endDate, endTime).atZone(zone).toInstant().toEpochMilli())
        }
        // Failures are reported to the page with code "calendar" instead of the default.
        start(intent, "calendar")
    }

    // ---- общий доступ / внешние ссылки ----------------------------------------------------

    @JavascriptInterface
    fun share(text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // Wrapped in a chooser with no title, so the user picks the target app.
        start(Intent.createChooser(intent, null))
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        // Только безопасные схемы.
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        // The scheme is lowercased, so "HTTPS" passes; a URL without a scheme gives null and any
        // other scheme is ignored without telling the page.
        if (scheme in setOf("http", "https", "mailto", "tel")) {
            start(Intent(Intent.ACTION_VIEW, uri), "browser")
        }
    }

    // ---- системные панели -----------------------------------------------------------------

    @JavascriptInterface
    fun setSystemBars(status: String, nav: String, lightNav: Boolean) {
        // Posted to the UI thread, so the call returns before the bars change.
        activity.runOnUiThread { activity.applySystemBars(status, nav, lightNav) }
    }

    // ---- диктор ---------------------------------------------------------------------------

    /** Озвучивает текст на заданном языке. */
    @JavascriptInterface
    fun speak(text: String, lang: String) {
        activity.runOnUiThread { activity.speak(text, lang) }
    }

    @JavascriptInterface
    fun stopSpeaking() { activity.runOnUiThread { activity.stopSpeaking() } }

    // ---- пост -----------------------------------------------------------------------------

    /** Показывает уведомление поста; при неверном `startMs` берётся текущее время. */
    @JavascriptInterface
    fun startFast(startMs: String, timeText: String, topic: String) {
        // A non-numeric or empty startMs falls back to the current time.
        val ms = startMs.toLongOrNull() ?: System.currentTimeMillis()
        Notifier.showFast(ctx, ms, timeText, topic)
    }

    /** Снимает уведомление поста. */
    @JavascriptInterface
    fun stopFast() { Notifier.cancel(ctx, Notifier.ID_FAST) }

    // ---- резервная копия ------------------------------------------------------------------

    /** Сохраняет JSON резервной копии в файл. */
    @JavascriptInterface
    fun saveBackupFile(json: String, name: String) {
        activity.runOnUiThread { activity.createBackupFile(json, name) }
    }

    /** Открывает файл резервной копии. */
    @JavascriptInterface
    fun openBackupFile() { activity.runOnUiThread { activity.openBackupFile() } }

    // ---- биометрия ------------------------------------------------------------------------

    @JavascriptInterface
    fun biometricAvailable(): Boolean = activity.biometricAvailable()

    /** Запускает биометрическую проверку. */
    @JavascriptInterface
    fun authenticate(title: String, cancelText: String) {
        activity.runOnUiThread { activity.authenticate(title, cancelText) }
    }

    // ---- виджет ---------------------------------------------------------------------------

    /** Просит виджет перерисоваться. */
    @JavascriptInterface
    fun refreshWidget() { PrayerWidget.updateAll(ctx) }

    /**
     * Runs on the UI thread; a missing handler or a SecurityException both become
     * App.onIntentError with the given code, and any other exception is not caught here.
     */
    private fun start(i: Intent, errorCode: String = "unavailable") {
        activity.runOnUiThread {
            try {
                activity.startActivity(i)
            } catch (e: ActivityNotFoundException) {
                activity.callJs("window.App && App.onIntentError(${JSONObject.quote(errorCode)})")
            } catch (e: SecurityException) {
                activity.callJs("window.App && App.onIntentError(${JSONObject.quote(errorCode)})")
            }
        }
    }
}
