/*
 * Plain JVM tests of PrayerCalendar's date rules: the span of a cycle of Fridays, which topic a
 * Friday gets from its place in that cycle, per-date overrides, and the next communion Sunday. The
 * root fixture has five topics, each with one item and one blank item; the expected lists show
 * that blank items are dropped.
 */
package ru.syvario.prayertopics

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class CalendarTest {
    private fun d(s: String) = LocalDate.parse(s)

    private val root = JSONObject().put("topics", JSONObject().apply {
        for (i in 1..5) put("$i", JSONObject().put("title", "Тема $i").put("items", org.json.JSONArray(listOf("п$i", "  "))))
    })

    @Test
    fun cyclesRunFromAnchorFridayToTheNext() {
        assertEquals(d("2025-05-02") to d("2025-05-30"), PrayerCalendar.cycle(d("2025-05-23")))
        assertEquals(d("2025-05-30") to d("2025-07-04"), PrayerCalendar.cycle(d("2025-05-30")))
        assertEquals(d("2024-11-29") to d("2025-01-03"), PrayerCalendar.cycle(d("2025-01-02")))
    }

    @Test
    fun weekNumberPicksTheTopicAndJoinsFourthAndFifthInShortCycles() {
        assertEquals(PrayerCalendar.Theme("Тема 2", listOf("п2")), PrayerCalendar.themeFor(d("2025-05-09"), root))
        assertEquals(PrayerCalendar.Theme("Четвёртая и пятая пятницы", listOf("п4", "п5")), PrayerCalendar.themeFor(d("2025-05-23"), root))
        assertEquals("Тема 4", PrayerCalendar.themeFor(d("2025-06-20"), root).title)
        assertEquals("Тема 5", PrayerCalendar.themeFor(d("2025-06-27"), root).title)
        assertEquals(PrayerCalendar.Theme("Тема молитвы", emptyList()), PrayerCalendar.themeFor(d("2025-05-09"), JSONObject()))
    }

    @Test
    fun overridesWinForTheirDate() {
        root.put("overrides", JSONObject().put("2025-05-09", JSONObject().put("items", org.json.JSONArray(listOf("Особый"))))
            .put("2025-05-16", "текст"))
        assertEquals(PrayerCalendar.Theme("Особая тема", listOf("Особый")), PrayerCalendar.themeFor(d("2025-05-09"), root))
        assertEquals(PrayerCalendar.Theme("Особая тема", emptyList()), PrayerCalendar.themeFor(d("2025-05-16"), root))
    }

    @Test
    fun nextCommunionIsThisOrTheNextFirstSunday() {
        assertEquals(d("2025-06-01"), PrayerCalendar.nextCommunion(d("2025-06-01")))
        assertEquals(d("2025-07-06"), PrayerCalendar.nextCommunion(d("2025-06-02")))
        assertEquals(d("2026-01-04"), PrayerCalendar.nextCommunion(d("2025-12-08")))
    }
}
