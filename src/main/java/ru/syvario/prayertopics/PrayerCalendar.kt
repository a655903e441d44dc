/*
 * Works out monthly prayer-topic cycles and picks the topic for a given Friday from a JSON
 * document. A cycle begins on an anchor Friday, two days before a month's first Sunday, and runs
 * up to but not including the next month's anchor. themeFor first checks "overrides" for the exact
 * date. Otherwise it places the date in its cycle, numbers the week from 1 to 5, and reads that
 * week from "topics". nextFriday and nextCommunion supply the dates that reminders and the widget
 * ask about.
 */
package ru.syvario.prayertopics

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

import org.json.JSONObject

/** Цикл тем молитвы по месяцам: от пятницы перед первым воскресеньем месяца
 * до такой же пятницы следующего месяца. */
object PrayerCalendar {

    /** Первое воскресенье месяца. */
    fun firstSunday(year: Int, month: Int): LocalDate =
        LocalDate.of(year, month, 1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))

    /** Пятница за два дня до первого воскресенья месяца. */
    private fun anchorFriday(year: Int, month: Int): LocalDate =
        firstSunday(year, month).minusDays(2)

    /**
     * Only the year and month of date are used, so any day within a month gives the same anchor.
     */
    private fun anchorFriday(date: LocalDate): LocalDate =
        anchorFriday(date.year, date.monthValue)

    /** Тематический цикл, куда попадает пятница. Возвращает (начало, конец):
     * цикл идёт от одной опорной пятницы до следующей. */
    fun cycle(friday: LocalDate): Pair<LocalDate, LocalDate> {
        // The anchor for the date's own month can fall after the date, and the next month's anchor
        // can fall within this month. Example: on 2025-05-30 a0 is May 2 and a1 is May 30 (June 1
        // is a Sunday), so the second branch returns May 30 to July 4.
        val monthStart = friday.withDayOfMonth(1)
        val a0 = anchorFriday(monthStart)
        val a1 = anchorFriday(monthStart.plusMonths(1))
        return when {
            // This is reached when the month's first Sunday is on the 3rd or later and the date
            // precedes its anchor. Example: 2025-01-02 is before the Jan 3 anchor, so the result
            // is Nov 29 to Jan 3.
            friday.isBefore(a0) -> Pair(anchorFriday(monthStart.minusMonths(1)), a0)
            !friday.isBefore(a1) -> Pair(a1, anchorFriday(monthStart.plusMonths(2)))
            else -> Pair(a0, a1)
        }
    }

    /** Ближайшая пятница — сегодня, если день пятничный. */
    fun nextFriday(from: LocalDate): LocalDate =
        from.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))

    /** Ближайшее первое воскресенье месяца. Если в этом месяце оно уже прошло —
     * первое воскресенье следующего месяца. */
    fun nextCommunion(today: LocalDate): LocalDate {
        // Using !isBefore means a first Sunday that falls on today is returned as today.
        val f = firstSunday(today.year, today.monthValue)
        if (!f.isBefore(today)) return f
        // Moving to day 1 before adding a month keeps the step simple and rolls December over into
        // January of the next year.
        val next = today.withDayOfMonth(1).plusMonths(1)
        return firstSunday(next.year, next.monthValue)
    }

    data class Theme(val title: String, val items: List<String>)

    /**
     * A null object yields the fallback title with no items. Items are trimmed and blank ones are
     * dropped, and a blank or missing title also falls back.
     */
    private fun readTheme(obj: JSONObject?, fallbackTitle: String): Theme {
        if (obj == null) return Theme(fallbackTitle, emptyList())
        val arr = obj.optJSONArray("items")
        val items = ArrayList<String>()
        if (arr != null) for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim(); if (s.isNotEmpty()) items.add(s)
        }
        return Theme(obj.optString("title").ifBlank { fallbackTitle }, items)
    }

    /** Актуальное тематическое содержимое для пятницы с учётом правок. */
    fun themeFor(date: LocalDate, root: JSONObject): Theme {
        // Override keys are ISO dates such as "2025-05-30", as produced by LocalDate.toString. An
        // override key whose value is not an object still wins, giving the "Особая тема" title
        // with no items.
        val overrides = root.optJSONObject("overrides")
        val dateKey = date.toString()
        if (overrides != null && overrides.has(dateKey))
            return readTheme(overrides.optJSONObject(dateKey), "Особая тема")

        val topics = root.optJSONObject("topics") ?: JSONObject()
        val (start, end) = cycle(date)
        // Week number is days since cycle start divided by 7, plus 1, clamped to 1..5. Example: a
        // cycle May 2 to May 30 with date May 23 gives 21/7+1 = 4, and weeks = 28/7 = 4.
        val idx = ((ChronoUnit.DAYS.between(start, date) / 7) + 1).toInt().coerceIn(1, 5)
        val weeks = maxOf(1, (ChronoUnit.DAYS.between(start, end) / 7).toInt())
        val theme = readTheme(topics.optJSONObject(idx.toString()), "Тема молитвы")
        // длинный цикл даёт отдельные 4-ю и 5-ю недели; для короткого цикла они объединяются.
        if (idx == 4 && weeks == 4) {
            val fifth = readTheme(topics.optJSONObject("5"), "")
            return Theme("Четвёртая и пятая пятницы", theme.items + fifth.items)
        }
        return theme
    }
}
