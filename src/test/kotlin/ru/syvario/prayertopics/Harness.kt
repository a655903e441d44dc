/*
 * Helpers shared by the Robolectric tests: starting MainActivity, reaching its WebView and bridge,
 * reading the shadowed notification and alarm services, and running a local feed server. Tests
 * read results through these helpers instead of touching views or system services themselves.
 */
package ru.syvario.prayertopics

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import feedserver.FeedServer
import java.io.Closeable
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

/** The tests' shared steps: the app as the launcher or a link starts it, and what it hands on. */
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Without a link the intent looks like a launcher start; with one it is a VIEW intent. setup()
 * drives the activity through create, start and resume before it is returned.
 */
fun launch(link: String? = null): ActivityController<MainActivity> {
    val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    return Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
}

fun MainActivity.web() = Start.webViewOf(this)
fun MainActivity.bridge() = shadowOf(web()).getJavascriptInterface("Android") as AppBridge
fun MainActivity.lastJs(): String? = shadowOf(web()).lastEvaluatedJavascript
/**
 * Runs the tasks queued on the main looper, which posted results need before they can be asserted.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

/** Pending alarms by request code. */
fun alarms(): Map<Int, ScheduledAlarm> = shadowOf(app.getSystemService(AlarmManager::class.java))
    .scheduledAlarms.associateBy { shadowOf(it.operation).requestCode }

fun ScheduledAlarm.intent(): Intent = shadowOf(operation).savedIntent

/** The feed stand-in on a free port, with the app's feed setting pointed at it. */
class Feeds : Closeable {
    /**
     * The server serves files from this temporary directory; port 0 lets the system pick a free
     * port.
     */
    private val dir = Files.createTempDirectory("feeds")
    private val server = FeedServer.start(dir, 0)

    /**
     * The app reads the feed base URL from this system property, so close() must clear it or later
     * tests would still point at a stopped server.
     */
    init { System.setProperty("prayertopics.feeds", "http://127.0.0.1:${server.address.port}") }

    fun topics(json: String?) = put("topics.json", json)
    fun events(json: String?) = put("events.json", json)

    /**
     * null deletes the file, so the server stops finding that feed and the app has to treat it as
     * down.
     */
    private fun put(name: String, json: String?) {
        if (json == null) Files.deleteIfExists(dir.resolve(name)) else Files.writeString(dir.resolve(name), json)
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("prayertopics.feeds")
    }
}

fun android.view.View.text(id: Int) = findViewById<android.widget.TextView>(id)!!.text.toString()
