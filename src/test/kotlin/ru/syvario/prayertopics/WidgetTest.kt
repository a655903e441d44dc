/*
 * Robolectric test of PrayerWidget. It places the widget with a stored override for the coming
 * Friday, checks the date line, title and item lines, follows the widget's click, and redraws
 * after the stored topics change.
 */
package ru.syvario.prayertopics

import android.appwidget.AppWidgetManager
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val friday = PrayerCalendar.nextFriday(LocalDate.now())

    /**
     * The stored document has no topics, so only the override decides what the widget shows.
     */
    private fun store(title: String, vararg items: String) = Store.saveTopics(app, JSONObject()
        .put("topics", JSONObject())
        .put("overrides", JSONObject().put(friday.toString(), JSONObject().put("title", title).put("items", JSONArray(items))))
        .toString())

    @Test
    fun placedWidgetShowsTheComingFridayWithoutReferencesAndOpensIt() {
        // Items starting with a reference such as "Пс. 22:1" or "1 Ин. 3:16" are hidden, while "Ин
        // 3:16" without a dot stays. Of the four remaining items, only the first three are shown.
        store("Особая", "Пс. 22:1 Господь — Пастырь", "1 Ин. 3:16 Любовь", "За мир", "Ин 3:16 без точки", "За семьи", "За город")
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val view = mgr.getViewFor(mgr.createWidget(PrayerWidget::class.java, R.layout.widget_friday))
        // The date line reads "Сегодня пятница" only when the coming Friday is today.
        val expectedWhen = if (friday == LocalDate.now()) "Сегодня пятница" else Texts.dayMonth(app, friday)
        assertEquals(true, view.text(R.id.widget_when).contains(expectedWhen))
        assertEquals("Особая", view.text(R.id.widget_title))
        assertEquals("• За мир\n• Ин 3:16 без точки\n• За семьи", view.text(R.id.widget_items))
        view.findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        assertEquals("prayertopics://friday", shadowOf(app).nextStartedActivity.dataString)
        store("Новая")
        // The widget keeps its old text until refreshWidget redraws it, and with no items the item
        // line is empty.
        launch().get().bridge().refreshWidget()
        assertEquals("Новая", view.text(R.id.widget_title))
        assertEquals("", view.text(R.id.widget_items))
    }
}
