/*
 * Turns the saved reminder settings into AlarmManager broadcasts to ReminderReceiver, each with a
 * fixed request code, so that rescheduling replaces or cancels the earlier alarm. scheduleAll
 * reads the settings once and computes each next fire time from the local zone and the current
 * time. For every kind it then either sets or cancels that kind's code; a disabled switch or a
 * missing entry always ends in cancel. Personal reminders use a block of codes whose size is
 * stored through Store, so the next run can cancel exactly the codes it set last time. Every alarm
 * goes through setMillis, which chooses exact or inexact delivery.
 */
package ru.syvario.prayertopics

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every reminder is an AlarmManager broadcast to ReminderReceiver, planned
 * from the saved settings.
 *
 * Schedule model (computed from local time):
 *  - Friday 07:00 + Thursday evening: fixed weekly topics
 *  - вечер причастия: the day before the first Sunday of the month
 *  - up to 6 «Часы» slots: local today if time is still ahead, else tomorrow
 *  - personal reminders: one alarm per upcoming entry
 *  - monthly backup nudge on the 1st
 */
object ReminderScheduler {

    /**
     * These values are sent as the "kind" extra so the receiver can tell reminders apart; they
     * play no part in which alarm is which.
     */
    const val KIND_FRIDAY = "friday"
    const val KIND_THURSDAY = "thursday"
    const val KIND_COMMUNION = "communion"
    const val KIND_HOUR = "hour"
    const val KIND_PERSONAL = "personal"
    const val KIND_BACKUP = "backup"

    /**
     * Request codes decide which alarm is which: PendingIntents for the same receiver and request
     * code match whatever their extras, so each code holds at most one pending alarm.
     */
    const val RC_FRIDAY = 1
    const val RC_THURSDAY = 2
    const val RC_COMMUNION = 3
    const val RC_BACKUP = 4
    /**
     * Hour slot i uses code 20+i, so six slots take 20 through 25; personal codes start at 1000
     * and, with at most 200, reach 1199, so the ranges never meet.
     */
    const val RC_HOUR_BASE = 20   // ..25 (6 hour slots max)
    const val RC_PERSONAL_BASE = 1000
    private const val MAX_HOURS = 6
    private const val MAX_PERSONAL = 200

    /**
     * Reads a time such as "07:00"; both a missing key and text LocalTime cannot parse fall back
     * to def.
     */
    private fun time(s: JSONObject, key: String, def: String): LocalTime =
        try { LocalTime.parse(s.optString(key, def)) } catch (_: Exception) { LocalTime.parse(def) }

    fun scheduleAll(c: Context) {
        val s = Store.settings(c)
        // The master switch defaults to on; when it is false, every branch below cancels its
        // alarm.
        val on = s.optBoolean("enabled", true)
        val zone = ZoneId.systemDefault()
        val now = ZonedDateTime.now(zone)

        // --- Friday 07:00 ---
        if (on && s.optBoolean("fridayOn", true)) {
            val at = nextWeekly(now, DayOfWeek.FRIDAY, time(s, "fridayTime", "07:00"))
            set(c, RC_FRIDAY, at, intent(c, KIND_FRIDAY).putExtra("date", at.toLocalDate().toString()))
        } else cancel(c, RC_FRIDAY)

        // --- Thursday evening → bound to the coming Friday ---
        if (on && s.optBoolean("thursdayOn", true)) {
            val at = nextWeekly(now, DayOfWeek.THURSDAY, time(s, "thursdayTime", "20:00"))
            // The Thursday alarm carries the date of the following day, the Friday it leads into.
            val binding = at.toLocalDate().plusDays(1)
            set(c, RC_THURSDAY, at, intent(c, KIND_THURSDAY).putExtra("date", binding.toString()))
        } else cancel(c, RC_THURSDAY)

        // --- Вечер причастия: the day before this month's first Sunday; once
        // that has passed, the day before next month's first Sunday. ---
        if (on && s.optBoolean("communionOn", true)) {
            val t = time(s, "communionTime", "19:00")
            val today = now.toLocalDate()
            // The alarm fires at t on the eve of the month's first Sunday; if that Sunday is the
            // 1st, the eve falls in the previous month and is already past, so the next-month
            // branch runs.
            var sun = PrayerCalendar.firstSunday(today.year, today.monthValue)
            var nxt = ZonedDateTime.of(sun.minusDays(1), t, zone)
            if (!nxt.isAfter(now)) {
                // Stepping from the 1st always lands on the 1st of the following month, including
                // December into January; only the year and month are used.
                val next = today.withDayOfMonth(1).plusMonths(1)
                sun = PrayerCalendar.firstSunday(next.year, next.monthValue)
                nxt = ZonedDateTime.of(sun.minusDays(1), t, zone)
            }
            set(c, RC_COMMUNION, nxt, intent(c, KIND_COMMUNION).putExtra("date", sun.toString()))
        } else cancel(c, RC_COMMUNION)

        // --- Hours: alarm for LOCAL TODAY; if the time is already passed,
        // chain from TOMORROW. ---
        val hours = s.optJSONArray("hours") ?: JSONArray()
        // All six slots are visited on every run, so a slot past the end of the array or switched
        // off has its code cancelled.
        for (i in 0 until MAX_HOURS) {
            val h = hours.optJSONObject(i)
            if (!on || h == null || !h.optBoolean("on", false)) { cancel(c, RC_HOUR_BASE + i); continue }
            // Unlike time(), an hour slot's bad value falls back to noon.
            val t = try { LocalTime.parse(h.optString("time", "12:00")) } catch (_: Exception) { LocalTime.NOON }
            var nxt = ZonedDateTime.of(now.toLocalDate(), t, zone)
            // Example: at 14:00 a 09:00 slot moves to tomorrow 09:00, while an 18:00 slot stays
            // today; a time equal to now also moves on. Each call sets only the one next
            // occurrence.
            if (!nxt.isAfter(now)) nxt = nxt.plusDays(1)
            set(c, RC_HOUR_BASE + i, nxt, intent(c, KIND_HOUR).putExtra("nid", RC_HOUR_BASE + i))
        }

        // --- Monthly backup nudge: 1st of the month, noon ---
        if (on && s.optBoolean("backupOn", true)) {
            val first = now.toLocalDate().withDayOfMonth(1)
            var nxt = ZonedDateTime.of(first, LocalTime.NOON, zone)
            // On the 1st before noon the alarm is today at noon; from noon onwards it moves to the
            // 1st of next month.
            if (!nxt.isAfter(now)) nxt = ZonedDateTime.of(first.plusMonths(1), LocalTime.NOON, zone)
            set(c, RC_BACKUP, nxt, intent(c, KIND_BACKUP))
        } else cancel(c, RC_BACKUP)

        schedulePersonal(c, on && s.optBoolean("personalOn", true), now)
    }

    private fun schedulePersonal(c: Context, on: Boolean, now: ZonedDateTime) {
        // Clear previously scheduled personal alarms.
        val old = Store.personalCount(c)
        // Cancels by the count stored on the last run, because the new list may be shorter and the
        // leftover codes would otherwise still fire.
        for (i in 0 until old) cancel(c, RC_PERSONAL_BASE + i)
        if (!on) { Store.setPersonalCount(c, 0); return }
        // Stored text that cannot be parsed counts as an empty list; the old alarms are cleared
        // all the same.
        val arr = try { JSONArray(Store.personal(c)) } catch (_: Exception) { JSONArray() }
        val nowMs = now.toInstant().toEpochMilli()
        val upcoming = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            // An entry without "at" reads as 0 and is dropped, like any time not after now.
            if (r.optLong("at", 0L) > nowMs) upcoming.add(r)
        }
        // Sorting first means that, past 200 entries, only the soonest are kept, and code 1000+i
        // goes to the i-th soonest.
        upcoming.sortBy { it.optLong("at") }
        val n = minOf(upcoming.size, MAX_PERSONAL)
        for (i in 0 until n) {
            val r = upcoming[i]
            val personalIntent = intent(c, KIND_PERSONAL)
                .putExtra("title", r.optString("title", Texts.get(c, "personal")))
                .putExtra("text", r.optString("text", ""))
                .putExtra("nid", RC_PERSONAL_BASE + i)
            setMillis(c, RC_PERSONAL_BASE + i, r.optLong("at"), personalIntent)
        }
        // The stored count equals the number of codes just set, 0 when nothing is upcoming.
        Store.setPersonalCount(c, n)
    }

    /** Next occurrence of weekday+time that is strictly in the future. */
    private fun nextWeekly(now: ZonedDateTime, day: DayOfWeek, t: LocalTime): ZonedDateTime {
        // Example: on a Wednesday with day Friday, nextOrSame gives this week's Friday; on a
        // Friday after t it gives today, which fails isAfter and moves one week on.
        var candidate = ZonedDateTime.of(now.toLocalDate().with(TemporalAdjusters.nextOrSame(day)), t, now.zone)
        if (!candidate.isAfter(now))
            candidate = ZonedDateTime.of(
                now.toLocalDate().with(TemporalAdjusters.nextOrSame(day)).plusWeeks(1), t, now.zone
            )
        return candidate
    }

    private fun intent(c: Context, kind: String) =
        Intent(c, ReminderReceiver::class.java).putExtra("kind", kind)

    /**
     * FLAG_UPDATE_CURRENT makes a new alarm for an existing code replace the stored extras;
     * FLAG_IMMUTABLE stops the receiving side from changing the intent.
     */
    private fun pending(c: Context, rc: Int, i: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            c, rc, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun set(c: Context, rc: Int, at: ZonedDateTime, i: Intent) =
        setMillis(c, rc, at.toInstant().toEpochMilli(), i)

    /**
     * Returns without scheduling if the AlarmManager service is not available.
     */
    private fun setMillis(c: Context, rc: Int, atMs: Long, i: Intent) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        val pi = pending(c, rc, i)
        try {
            // Exact delivery is used only when canExact allows it; both AllowWhileIdle calls may
            // fire in Doze.
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        } catch (_: SecurityException) {
            // If the exact call throws SecurityException, the same alarm is set as inexact
            // instead.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        }
    }

    private fun cancel(c: Context, rc: Int) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // A bare intent is enough to cancel, since matching ignores extras; the request code picks
        // the alarm.
        am.cancel(pending(c, rc, Intent(c, ReminderReceiver::class.java)))
    }

    fun canExact(c: Context): Boolean {
        // Before Android 12 (S), exact alarms need no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = c.getSystemService(AlarmManager::class.java) ?: return false
        return am.canScheduleExactAlarms()
    }
}
