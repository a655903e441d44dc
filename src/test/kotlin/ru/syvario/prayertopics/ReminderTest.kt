/*
 * Robolectric tests of reminder scheduling and delivery. Settings and personal reminders saved
 * through the bridge are checked as pending alarms keyed by request code, and ReminderReceiver is
 * called directly to check the title, text, notification id and channel of each kind. Times are
 * read in the system zone, as the scheduler's alarms are expected to be.
 */
package ru.syvario.prayertopics

import android.app.AlarmManager
import android.content.Intent
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private fun at(ms: Long): ZonedDateTime = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

    /**
     * Saves the settings before the call, because the receiver reads them at delivery time, for
     * example the language and the silent flag.
     */
    private fun receive(kind: String?, settings: String = "{}", extras: Intent.() -> Unit = {}) {
        Store.saveSettings(app, settings)
        ReminderReceiver().onReceive(app, Intent().putExtra("kind", kind).apply(extras))
    }

    private fun shown(id: Int) = notifications().getNotification(id).let {
        Triple(it.extras.getString("android.title"), it.extras.getCharSequence("android.text").toString(), it.channelId)
    }

    @Test
    fun savedSettingsSetAndCancelAlarms() {
        val b = launch().get().bridge()
        val slot = LocalTime.now().truncatedTo(ChronoUnit.MINUTES)
        // The first hour slot is set to the current minute, so it has already passed and must go
        // to tomorrow. The second slot is off, and the third has an invalid time. The keys show
        // that hour slots take codes 20 onward by index, with the switched-off slot leaving 21
        // unused.
        b.saveReminderSettings("""{"fridayOn":false,"thursdayTime":"21:15","hours":[{"on":true,"time":"$slot"},{"on":false},{"on":true,"time":"25:99"}]}""")
        assertEquals(false, Store.settings(app).getBoolean("fridayOn"))
        val a = alarms()
        assertEquals(setOf(2, 3, 4, 20, 22), a.keys)
        val thu = at(a.getValue(2).triggerAtMs)
        assertEquals(DayOfWeek.THURSDAY to LocalTime.of(21, 15), thu.dayOfWeek to thu.toLocalTime())
        assertEquals(thu.toLocalDate().plusDays(1).toString(), a.getValue(2).intent().getStringExtra("date"))
        assertEquals(ZonedDateTime.of(LocalDate.now().plusDays(1), slot, ZoneId.systemDefault()), at(a.getValue(20).triggerAtMs))
        // The invalid "25:99" slot falls back to noon, and its nid matches its request code.
        assertEquals(LocalTime.NOON, at(a.getValue(22).triggerAtMs).toLocalTime())
        assertEquals(22, a.getValue(22).intent().getIntExtra("nid", 0))
        val communion = at(a.getValue(3).triggerAtMs)
        // The Thursday and communion alarms both carry the date of the following day, the one the
        // reminder is about.
        assertEquals(a.getValue(3).intent().getStringExtra("date"), communion.toLocalDate().plusDays(1).toString())
        assertEquals(1, at(a.getValue(4).triggerAtMs).dayOfMonth)
        assertTrue(a.values.all { it.triggerAtMs > System.currentTimeMillis() && at(it.triggerAtMs).isAfter(ZonedDateTime.now()) })
        // Keys left out are not kept from the previous save: fridayOn was false before, yet code 1
        // comes back at 07:00, and with no hours given no hour alarms remain.
        b.saveReminderSettings("""{"thursdayOn":false,"communionOn":false,"backupOn":false}""")
        assertEquals(setOf(1), alarms().keys)
        assertEquals(LocalTime.of(7, 0), at(alarms().getValue(1).triggerAtMs).toLocalTime())
        // enabled=false cancels everything, even an hour slot marked on.
        b.saveReminderSettings("""{"enabled":false,"hours":[{"on":true}]}""")
        assertEquals(emptySet<Int>(), alarms().keys)
    }

    @Test
    fun personalRemindersTakeCodesInOrderAndShrink() {
        val b = launch().get().bridge()
        val now = Instant.now().toEpochMilli()
        b.savePersonalReminders("""[{"at":${now + 7_200_000},"title":"Второй"},{"at":${now - 1000},"title":"Прошёл"},{"at":${now + 3_600_000},"title":"Первый","text":"т"}]""")
        var a = alarms()
        assertEquals(listOf("Первый", "Второй"), listOf(1000, 1001).map { a.getValue(it).intent().getStringExtra("title") })
        assertEquals(1001, a.getValue(1001).intent().getIntExtra("nid", 0))
        assertEquals(2, Store.personalCount(app))
        b.savePersonalReminders("""[{"at":${now + 3_600_000}}]""")
        a = alarms()
        assertTrue(1000 in a && 1001 !in a)
        assertEquals("Личный пост", a.getValue(1000).intent().getStringExtra("title"))
        assertEquals(1, Store.personalCount(app))
    }

    @Test
    fun firedFridayAlarmNotifiesAndReschedules() {
        launch()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        am.fireAlarm(alarms().getValue(ReminderScheduler.RC_FRIDAY))
        idle()
        assertEquals("Сегодня пятница — день молитвы и поста", shown(1).first)
        assertTrue(ReminderScheduler.RC_FRIDAY in alarms())
    }

    @Test
    fun fridayReminderOnAFreshInstallShowsTheBundledWeek() {
        receive("friday") { putExtra("date", "2025-05-09") }
        assertEquals("Семьи церкви\n• Еф. 6:4 — Отцы, воспитывайте детей в учении Господнем\n• За мир в семьях\n• За детей и молодёжь",
            shown(1).second)
    }

    @Test
    fun eachKindHasItsTextIdAndChannel() {
        receive("thursday", """{"lang":"en"}""")
        assertEquals("Tomorrow is Friday — a day of prayer and fasting", shown(2).first)
        receive("communion", """{"lang":"de"}""")
        assertEquals(Triple("Завтра — Вечеря Господня", "Первое воскресенье месяца.", Notifier.CHANNEL_MAIN), shown(3))
        receive("backup", """{"lang":"uk"}""")
        assertEquals("Збережіть резервну копію", shown(4).first)
        receive("hour") { putExtra("nid", 23) }
        assertTrue(shown(23).second.startsWith("Тема ближайшей пятницы: "))
        receive("personal") { putExtra("nid", 1001).putExtra("text", "Молиться") }
        assertEquals(Triple("Личный пост", "Молиться", Notifier.CHANNEL_PERSONAL), shown(1001))
        receive("personal", """{"silent":true}""") { putExtra("title", "Пост") }
        assertEquals(Triple("Пост", "", Notifier.CHANNEL_SILENT), shown(1000))
        receive("hour", """{"silent":true}""")
        assertEquals(Notifier.CHANNEL_SILENT, shown(20).third)
    }

    @Test
    fun noKindDoesNothing() {
        receive(null, """{"enabled":false}""")
        ReminderScheduler.scheduleAll(app)
        receive(null)
        assertEquals(emptySet<Int>(), alarms().keys)
        assertEquals(0, notifications().allNotifications.size)
    }
}
