/*
 * Keeps the app's state in one private SharedPreferences file: topic JSON with its sync time,
 * reminder settings, personal reminders, the count of scheduled personal alarms and the set of
 * seen need ids. Readers give fallbacks when data is missing or cannot be parsed: the bundled
 * asset for topics, an empty object for settings and "[]" for personal reminders. Writes use
 * apply, so they are stored asynchronously.
 */
package ru.syvario.prayertopics

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local persistence: topics cache, reminder settings, personal reminders,
 * and new-need detection.
 */
object Store {
    private const val PREFS = "prayer_topics"
    private const val KEY_TOPICS = "topics_json"
    private const val KEY_SYNC_TIME = "last_sync"
    private const val KEY_SETTINGS = "reminder_settings"
    private const val KEY_PERSONAL = "personal_reminders"
    private const val KEY_PERSONAL_COUNT = "personal_scheduled_count"
    private const val KEY_SEEN_NEEDS = "seen_needs"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Topics JSON: synced copy if present, else the bundled asset. */
    fun topicsJson(c: Context): String =
        prefs(c).getString(KEY_TOPICS, null)?.takeIf { it.isNotBlank() } ?: defaultTopics(c)

    fun defaultTopics(c: Context): String =
        c.assets.open("www/topics.json").bufferedReader().use { it.readText() }

    /**
     * If the saved copy is not valid JSON, the bundled asset is parsed instead.
     */
    fun topics(c: Context): JSONObject =
        try { JSONObject(topicsJson(c)) } catch (_: Exception) { JSONObject(defaultTopics(c)) }

    fun saveTopics(c: Context, json: String) {
        // Saving topics also stamps the current time, which lastSync returns; 0 means topics were
        // never saved.
        prefs(c).edit().putString(KEY_TOPICS, json)
            .putLong(KEY_SYNC_TIME, System.currentTimeMillis()).apply()
    }

    fun lastSync(c: Context): Long = prefs(c).getLong(KEY_SYNC_TIME, 0L)

    // --- reminder settings ---

    fun settings(c: Context): JSONObject =
        try { JSONObject(prefs(c).getString(KEY_SETTINGS, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    fun saveSettings(c: Context, json: String) {
        prefs(c).edit().putString(KEY_SETTINGS, json).apply()
    }

    // --- personal reminders ---

    fun personal(c: Context): String = prefs(c).getString(KEY_PERSONAL, "[]") ?: "[]"

    fun savePersonal(c: Context, json: String) {
        prefs(c).edit().putString(KEY_PERSONAL, json).apply()
    }

    fun personalCount(c: Context): Int = prefs(c).getInt(KEY_PERSONAL_COUNT, 0)

    fun setPersonalCount(c: Context, n: Int) {
        prefs(c).edit().putInt(KEY_PERSONAL_COUNT, n).apply()
    }

    /**
     * Persisted seen-state: returns needs whose id was not seen before. On the
     * first run (nothing stored yet) nothing is reported; removed needs are
     * forgotten so a re-added id is reported again.
     */
    fun registerNeeds(c: Context, needs: JSONArray): List<JSONObject> {
        val p = prefs(c)
        // The first run depends on whether the key exists, not on the set being empty, so after
        // one run even an empty stored set lets later needs count as new.
        val firstRun = !p.contains(KEY_SEEN_NEEDS)
        val seen = p.getStringSet(KEY_SEEN_NEEDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        val fresh = mutableListOf<JSONObject>()
        val current = mutableSetOf<String>()
        for (i in 0 until needs.length()) {
            val n = needs.optJSONObject(i) ?: continue
            val id = n.optString("id")
            // A need with a blank id is neither stored nor reported.
            if (id.isBlank()) continue
            current.add(id)
            if (id !in seen) fresh.add(n)
        }
        // Example: with {a,b} stored and needs a,c arriving, c is returned and {a,c} is stored; b
        // is dropped, so if it comes back it is reported again.
        p.edit().putStringSet(KEY_SEEN_NEEDS, current).apply() // forget removed ids
        // On the first run the ids are still stored above, so they count as seen from then on.
        return if (firstRun) emptyList() else fresh
    }
}
