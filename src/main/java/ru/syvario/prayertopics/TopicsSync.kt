/*
 * Downloads two JSON feeds, merges them with the topics document already stored, saves the result
 * and reports which prayer needs are new. Each feed either supplies fresh fields or, when it
 * fails, leaves the stored ones in place, so one feed failing keeps the other's last data. Needs
 * from both feeds are flattened into one "needs" array, with history needs rewritten to "ev-" ids
 * and source "history". The merged document is saved before Store.registerNeeds runs. Result
 * carries either an error tag or the needs that were registered as new.
 */
package ru.syvario.prayertopics

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object TopicsSync {
    const val ENDPOINT = "https://church.example/prayer-topics-json"
    const val HISTORY_ENDPOINT = "https://church.example/events/api/app.php"

    /**
     * error is null on success, "offline" when both downloads fail, or "no topics" when no topics
     * object survives the merge. newNeeds is empty in both error cases.
     */
    class Result(val error: String?, val newNeeds: List<JSONObject>)

    fun sync(c: Context): Result {
        val prayTxt = download(feed(ENDPOINT))
        val histTxt = download(feed(HISTORY_ENDPOINT))
        /**
         * Only the failure of both feeds stops here, and the stored document is left untouched.
         */
        if (prayTxt == null && histTxt == null) return Result("offline", emptyList())

        val current = Store.topics(c)
        /**
         * The topics feed counts only if it parses and its "topics" object has the key "1".
         * Otherwise it is treated like a failed download.
         */
        val prayRoot = prayTxt?.let { parse(it) }?.takeIf { it.optJSONObject("topics")?.has("1") == true }
        /**
         * The history feed is accepted only when its "ok" flag is true.
         */
        val history = histTxt?.let { parse(it) }?.takeIf { it.optBoolean("ok", false) }
        val result = JSONObject()

        /**
         * A fresh topics feed replaces all seven fields together. Missing arrays or overrides
         * become empty, and a blank communionTitle gets a default.
         */
        if (prayRoot != null) {
            result.put("version", prayRoot.optInt("version", 1))
                .put("topics", prayRoot.optJSONObject("topics"))
                .put("overrides", prayRoot.optJSONObject("overrides") ?: JSONObject())
                .put("communionTitle", prayRoot.optString("communionTitle").ifBlank { "Вечеря Господня" })
                .put("siteNeeds", prayRoot.optJSONArray("needs") ?: JSONArray())
                .put("events", prayRoot.optJSONArray("events") ?: JSONArray())
                .put("news", prayRoot.optJSONArray("news") ?: JSONArray())
        } else {
            // Fields are copied only where the stored document has them, so a store that has never
            // synced contributes nothing here.
            for (k in listOf("version", "topics", "overrides", "communionTitle", "siteNeeds", "events", "news"))
                if (current.has(k)) result.put(k, current.get(k))
            // When the store has no "siteNeeds", its combined "needs" array stands in as the site
            // needs.
            if (!result.has("siteNeeds")) result.put("siteNeeds", current.optJSONArray("needs") ?: JSONArray())
        }

        if (history != null) {
            result.put("history", JSONObject()
                .put("date", history.optString("date"))
                .put("today", history.optJSONArray("today") ?: JSONArray())
                .put("recent", history.optJSONArray("recent") ?: JSONArray()))
            // History needs are kept raw here and converted when the combined list is built below.
            result.put("historyNeeds", history.optJSONArray("needs") ?: JSONArray())
        } else {
            // Without a fresh history feed, the last stored history and its needs carry over
            // unchanged.
            current.optJSONObject("history")?.let { result.put("history", it) }
            current.optJSONArray("historyNeeds")?.let { result.put("historyNeeds", it) }
        }

        val allNeeds = JSONArray()
        val siteNeeds = result.optJSONArray("siteNeeds") ?: JSONArray()
        /**
         * Site needs are copied as they are. Entries that are not objects are skipped.
         */
        for (i in 0 until siteNeeds.length()) siteNeeds.optJSONObject(i)?.let(allNeeds::put)
        val historyNeeds = result.optJSONArray("historyNeeds") ?: JSONArray()
        for (i in 0 until historyNeeds.length()) {
            val n = historyNeeds.optJSONObject(i) ?: continue
            // For example, id 42 becomes "ev-42". A missing id becomes "ev-0", because optInt
            // defaults to 0.
            allNeeds.put(JSONObject().put("id", "ev-${n.optInt("id")}").put("title", n.optString("title"))
                .put("text", n.optString("text")).put("date", n.optString("date"))
                .put("url", n.optString("url")).put("source", "history"))
        }
        result.put("needs", allNeeds)

        /**
         * This check comes after merging, so with no valid topics feed and no stored topics
         * nothing is saved, even if history arrived.
         */
        if (!result.has("topics")) return Result("no topics", emptyList())
        Store.saveTopics(c, result.toString())
        /**
         * registerNeeds runs after the save and works on the same combined list that was just
         * stored.
         */
        var newOnes = Store.registerNeeds(c, allNeeds)
        // On the first history load, its needs are not reported as new
        if (history != null && !current.has("historyNeeds"))
            newOnes = newOnes.filterNot { it.optString("source") == "history" }
        return Result(null, newOnes)
    }

    /**
     * The system property prayertopics.feeds, such as http://127.0.0.1:8080, points both feeds at
     * another base address; unset, the address stays as it is.
     */
    private fun feed(address: String): String =
        System.getProperty("prayertopics.feeds")?.let { address.replace("https://church.example", it.trimEnd('/')) }
            ?: address

    /**
     * A malformed body yields null, which sync treats the same as a failed download.
     */
    private fun parse(body: String): JSONObject? = try { JSONObject(body) } catch (_: Exception) { null }

    /**
     * Returns the body only for HTTP 200. Any other status, a timeout or an I/O error gives null,
     * and the connection is disconnected in finally in every case.
     */
    private fun download(address: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(address).openConnection() as HttpURLConnection).apply {
                // Both timeouts are in milliseconds: 10 seconds to connect and 15 seconds per
                // read.
                connectTimeout = 10_000; readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "PrayerTopicsAndroid/${BuildConfigInfo.VERSION}")
            }
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }
}
