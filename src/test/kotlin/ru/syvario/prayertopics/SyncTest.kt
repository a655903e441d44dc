/*
 * Robolectric tests of TopicsSync against a local FeedServer serving a topics feed and an events
 * feed. They check how the feeds merge with the stored document and which needs count as new. They
 * also check that a feed counts as down when its file is missing or invalid, and that background
 * sync runs on the main looper's clock. Feeds().use keeps the feed property set only for the
 * length of each test.
 */
package ru.syvario.prayertopics

import android.appwidget.AppWidgetManager
import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Overrides are keyed by the ISO date of the coming Friday, so the override title is the one
     * the calendar and widget use.
     */
    private val friday = PrayerCalendar.nextFriday(LocalDate.now()).toString()

    private fun topics(title: String, vararg needs: String) = JSONObject()
        .put("version", 3)
        .put("topics", JSONObject().put("1", JSONObject().put("title", "Хвала").put("items", JSONArray().put("За всё"))))
        .put("overrides", JSONObject().put(friday, JSONObject().put("title", title)))
        .put("needs", JSONArray(needs.map { JSONObject().put("id", it).put("title", "Просьба $it") }))
        .toString()

    /**
     * Event needs come back with the prefix "ev-" on their id (see the expected lists below).
     */
    private fun events(vararg ids: Int, ok: Boolean = true) = JSONObject().put("ok", ok).put("date", "2026-12-16")
        .put("needs", JSONArray(ids.map { JSONObject().put("id", it).put("title", "Событие $it") })).toString()

    private fun needIds(doc: JSONObject = Store.topics(app)) =
        (0 until doc.getJSONArray("needs").length()).map { doc.getJSONArray("needs").getJSONObject(it).getString("id") }

    /**
     * The result arrives asynchronously, so the loop drains the main looper and sleeps, up to 1000
     * rounds of 10 ms. It returns only a new onSyncResult call, so a leftover earlier result is
     * not mistaken for this one.
     */
    private fun syncThroughBridge(a: MainActivity): String {
        idle()
        val before = a.lastJs()
        a.bridge().syncTopics()
        repeat(1000) {
            idle()
            val js = a.lastJs()
            if (js != before && js!!.contains("onSyncResult")) return js
            Thread.sleep(10)
        }
        throw AssertionError("no onSyncResult")
    }

    @Test
    fun syncNowStoresTheMergedFeedsAndReschedules() = Feeds().use { f ->
        f.topics(topics("Особая", "n1"))
        f.events(events(42))
        val a = launch().get()
        Store.saveSettings(app, """{"fridayOn":false}""")
        assertEquals("window.App && App.onSyncResult(null)", syncThroughBridge(a))
        val doc = Store.topics(app)
        assertEquals("Хвала", doc.getJSONObject("topics").getJSONObject("1").getString("title"))
        assertEquals(listOf("n1", "ev-42"), needIds(doc))
        assertEquals("history", doc.getJSONArray("needs").getJSONObject(1).getString("source"))
        assertEquals("2026-12-16", doc.getJSONObject("history").getString("date"))
        assertFalse(ReminderScheduler.RC_FRIDAY in alarms())
        f.topics(null)
        f.events(null)
        assertEquals("window.App && App.onSyncResult(\"offline\")", syncThroughBridge(a))
        assertEquals(doc.toString(), Store.topics(app).toString())
    }

    @Test
    fun oneFeedDownMergesTheOtherWithTheStoredCopy() = Feeds().use { f ->
        f.topics(topics("Особая", "n1"))
        f.events(events(42))
        TopicsSync.sync(app)
        f.topics(null)
        f.events(events(43))
        val res = TopicsSync.sync(app)
        assertNull(res.error)
        assertEquals(listOf("ev-43"), res.newNeeds.map { it.getString("id") })
        assertEquals(listOf("n1", "ev-43"), needIds())
        f.topics(topics("Другая", "n2"))
        f.events(null)
        TopicsSync.sync(app)
        assertEquals(listOf("n2", "ev-43"), needIds())
        assertEquals("Другая", Store.topics(app).getJSONObject("overrides").getJSONObject(friday).getString("title"))
    }

    @Test
    fun feedsWithoutTopicOneOrOkCountAsDown() = Feeds().use { f ->
        f.topics("""{"topics":{"2":{"title":"Без первой"}},"needs":[{"id":"x"}]}""")
        f.events(events(42, ok = false))
        assertNull(TopicsSync.sync(app).error)
        val doc = Store.topics(app)
        assertEquals(JSONObject(Store.defaultTopics(app)).getJSONObject("topics").toString(), doc.getJSONObject("topics").toString())
        assertEquals(emptyList<String>(), needIds(doc))
        assertFalse(doc.has("history"))
        Store.saveTopics(app, "{}")
        assertEquals("no topics", TopicsSync.sync(app).error)
    }

    @Test
    fun eventNeedsAreNotReportedOnTheirFirstLoad() = Feeds().use { f ->
        Store.registerNeeds(app, JSONArray())
        f.topics(topics("Особая", "n1"))
        f.events(events(42))
        assertEquals(listOf("n1"), TopicsSync.sync(app).newNeeds.map { it.getString("id") })
    }

    @Test
    fun registerNeedsReportsNothingFirstThenNewAndForgottenIds() {
        fun ids(vararg id: String) = Store.registerNeeds(app, JSONArray(id.map { JSONObject().put("id", it) }))
            .map { it.getString("id") }
        assertEquals(emptyList<String>(), ids("a", "b"))
        assertEquals(listOf("c"), ids("a", "c", ""))
        assertEquals(listOf("b"), ids("a", "b", "c"))
    }

    @Test
    fun backgroundSyncEverySixHoursNotifiesNewNeedsAndRetries() = Feeds().use { f ->
        val widget = shadowOf(AppWidgetManager.getInstance(app)).let { it.getViewFor(it.createWidget(PrayerWidget::class.java, R.layout.widget_friday)) }
        f.topics(topics("Особая", "n1"))
        f.events(events(42))
        launch()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofHours(6))
        assertEquals(listOf("n1", "ev-42"), needIds())
        assertEquals("Особая", widget.text(R.id.widget_title))
        assertNull(notifications().getNotification(Notifier.ID_NEEDS))
        f.topics(topics("Особая", "n1", "n2"))
        looper.idleFor(Duration.ofHours(6))
        val n = notifications().getNotification(Notifier.ID_NEEDS)
        assertEquals("Новая молитвенная просьба", n.extras.getString("android.title"))
        assertEquals("Просьба n2", n.extras.getCharSequence("android.text").toString())
        f.topics(null)
        f.events(null)
        looper.idleFor(Duration.ofHours(6))
        f.topics(topics("После повтора"))
        looper.idleFor(Duration.ofMinutes(1))
        assertEquals("После повтора", widget.text(R.id.widget_title))
    }
}
