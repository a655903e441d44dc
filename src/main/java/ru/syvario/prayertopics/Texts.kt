/*
 * Supplies the app's user-facing strings and day-month labels in Russian, Ukrainian or English,
 * picking the language on every call from the "lang" value that Store.settings holds. get chooses
 * a string table and falls back first to the Russian table, then to the key itself, so a lookup
 * never returns null. dayMonth builds a date label in each language's word order from month-name
 * arrays. Templates containing %s or %d come back unfilled, and callers format them.
 */
package ru.syvario.prayertopics

import android.content.Context
import java.time.LocalDate

object Texts {
    /**
     * The Russian table also answers for any key missing from another table and for any language
     * code other than "uk" or "en".
     */
    private val ru = mapOf(
        "friday_today" to "Сегодня пятница — день молитвы и поста",
        "friday_tomorrow" to "Завтра пятница — день молитвы и поста",
        "communion_tomorrow" to "Завтра — %s",
        "communion_text" to "Первое воскресенье месяца.",
        "personal" to "Личный пост",
        "prayer_hour" to "Время молитвы",
        "prayer_hour_text" to "Тема ближайшей пятницы: %s",
        "backup_title" to "Сохраните резервную копию",
        "backup_text" to "Дневник и молитвы хранятся только на телефоне. Откройте «Ещё» → «Резервная копия».",
        "need_new" to "Новая молитвенная просьба",
        "needs_new" to "Новые молитвенные просьбы: %d",
        "fast_running" to "Идёт пост",
        "fast_since" to "Начало в %s",
        "widget_today" to "Сегодня пятница",
        "widget_in" to "Пятница, %s · через %d дн.",
        "widget_tomorrow" to "Завтра пятница, %s",
        "theme" to "Тема молитвы"
    )

    private val uk = mapOf(
        "friday_today" to "Сьогодні п’ятниця — день молитви й посту",
        "friday_tomorrow" to "Завтра п’ятниця — день молитви й посту",
        "communion_tomorrow" to "Завтра — %s",
        "communion_text" to "Перша неділя місяця.",
        "personal" to "Особистий піст",
        "prayer_hour" to "Час молитви",
        "prayer_hour_text" to "Тема найближчої п’ятниці: %s",
        "backup_title" to "Збережіть резервну копію",
        "backup_text" to "Щоденник і молитви зберігаються лише на телефоні. Відкрийте «Ще» → «Резервна копія».",
        "need_new" to "Нове молитовне прохання",
        "needs_new" to "Нові молитовні прохання: %d",
        "fast_running" to "Триває піст",
        "fast_since" to "Початок о %s",
        "widget_today" to "Сьогодні п’ятниця",
        "widget_in" to "П’ятниця, %s · через %d дн.",
        "widget_tomorrow" to "Завтра п’ятниця, %s",
        "theme" to "Тема молитви"
    )

    private val en = mapOf(
        "friday_today" to "Today is Friday — a day of prayer and fasting",
        "friday_tomorrow" to "Tomorrow is Friday — a day of prayer and fasting",
        "communion_tomorrow" to "Tomorrow: %s",
        "communion_text" to "First Sunday of the month.",
        "personal" to "Personal fast",
        "prayer_hour" to "Time to pray",
        "prayer_hour_text" to "This Friday's topic: %s",
        "backup_title" to "Save a backup",
        "backup_text" to "Your journal and prayers are stored only on this phone. Open More → Backup.",
        "need_new" to "New prayer request",
        "needs_new" to "New prayer requests: %d",
        "fast_running" to "Fasting",
        "fast_since" to "Started at %s",
        "widget_today" to "Today is Friday",
        "widget_in" to "Friday, %s · in %d d.",
        "widget_tomorrow" to "Tomorrow is Friday, %s",
        "theme" to "Prayer topic"
    )

    /**
     * Each of the three arrays has twelve entries ordered from the first month to the last, so the
     * index monthValue - 1 (1..12 becomes 0..11) selects the name.
     */
    private val monthsRu = arrayOf("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря")
    private val monthsUk = arrayOf("січня", "лютого", "березня", "квітня", "травня", "червня", "липня", "серпня", "вересня", "жовтня", "листопада", "грудня")
    private val monthsEn = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")

    /**
     * Defaults to "ru" when no setting is stored. get and dayMonth treat any value other than "uk"
     * or "en" as Russian.
     */
    fun lang(c: Context): String = Store.settings(c).optString("lang", "ru")

    /**
     * For example, lang "en" and key "theme" give "Prayer topic". A key found in no table, such as
     * "foo", comes back as "foo".
     */
    fun get(c: Context, key: String): String {
        val map = when (lang(c)) { "uk" -> uk; "en" -> en; else -> ru }
        return map[key] ?: ru[key] ?: key
    }

    /**
     * For example, day 5 with monthValue 3 uses index 2: the English label puts the month name
     * first, while Ukrainian and Russian put the day number first.
     */
    fun dayMonth(c: Context, date: LocalDate): String = when (lang(c)) {
        "uk" -> "${date.dayOfMonth} ${monthsUk[date.monthValue - 1]}"
        "en" -> "${monthsEn[date.monthValue - 1]} ${date.dayOfMonth}"
        else -> "${date.dayOfMonth} ${monthsRu[date.monthValue - 1]}"
    }
}
