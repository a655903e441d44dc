/*
 * Robolectric tests that start MainActivity through the shared launch() helper and drive it from
 * the page's side, through the AppBridge registered on the WebView. They read the answers from the
 * last JavaScript the activity evaluated, so each expected string fixes both the guard, such as
 * "window.App && App.x(...)", and the way arguments are quoted. Platform effects are read back
 * from Robolectric shadows: started intents, notifications, alarms, speech, permissions and the
 * biometric prompt. Each test gets its own launched activity, but shadow state such as
 * checkActivities stays on for the rest of that test.
 */
package ru.syvario.prayertopics

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Insets
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The asset-host address the activity is expected to load; the test below shows the client
     * serves this host's /assets/www/ path and nothing else.
     */
    private val page = "https://appassets.androidplatform.net/assets/www/index.html"

    /**
     * Passes a made-up GET request for url to the WebView's own client, so a test sees what the
     * page would receive without a network; null means the client did not handle the request.
     */
    private fun served(a: MainActivity, url: String) =
        shadowOf(a.web()).webViewClient.shouldInterceptRequest(a.web(), Start.requestFor(url))

    @Test
    fun opensThePageWithTheBridgeChannelsAlarmsAndSync() {
        val a = launch().get()
        assertEquals(page, shadowOf(a.web()).lastLoadedUrl)
        assertTrue(shadowOf(a.web()).getJavascriptInterface("Android") is AppBridge)
        val channels = notifications().notificationChannels.associate { it.id to it.name.toString() }
        assertEquals(app.getString(R.string.channel_name), channels[Notifier.CHANNEL_MAIN])
        assertEquals(5, channels.size)
        assertTrue(ReminderScheduler.RC_FRIDAY in alarms())
    }

    @Test
    fun assetLoaderServesThePageAndTopicsOnlyFromTheAssetHost() {
        val a = launch().get()
        val html = served(a, page)!!
        assertEquals("text/html", html.mimeType)
        // The served page must contain the Android.ready() call, which is how the page fetches its
        // start state, including any held link (see the next tests).
        assertTrue(html.data.bufferedReader().readText().contains("Android.ready()"))
        assertEquals("application/json", served(a, page.replace("index.html", "topics.json"))!!.mimeType)
        // The same path on another host gets null, and so does a missing file on the right host.
        assertNull(served(a, "https://example.org/assets/www/index.html"))
        assertNull(served(a, page.replace("index.html", "missing.html")))
    }

    @Test
    fun deepLinkIsHeldUntilReadyThenPassedByOpenLink() {
        val c = launch("prayertopics://fast")
        val a = c.get()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prayertopics://diary")))
        assertEquals("prayertopics://diary", JSONObject(a.bridge().ready()).getString("link"))
        assertEquals("", JSONObject(a.bridge().ready()).getString("link"))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prayertopics://needs")))
        assertEquals("window.App && App.openLink(\"prayertopics:\\/\\/needs\")", a.lastJs())
    }

    @Test
    fun topicsAreTheBundledCopyOnAFreshInstall() {
        val b = launch().get().bridge()
        // On a fresh install the stored topics equal the bundled copy, and lastSync reads "0"
        // before any sync.
        assertEquals(Store.defaultTopics(app), b.getTopics())
        assertEquals("0", b.lastSync())
        assertEquals("2.1.0", b.appVersion())
    }

    @Test
    fun notificationPermissionIsRequestedAndAnswered() {
        val a = launch().get()
        assertTrue(a.bridge().notificationsGranted())
        a.bridge().requestNotifications()
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // A permission result with empty arrays is reported to the page as a refusal.
        a.onRequestPermissionsResult(42, arrayOf(), intArrayOf())
        assertEquals("window.App && App.onPermission(false)", a.lastJs())
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, a new request answers the page with true.
        a.bridge().requestNotifications()
        assertEquals("window.App && App.onPermission(true)", a.lastJs())
        a.bridge().openNotificationSettings()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.action)
        assertEquals(app.packageName, i.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun exactAlarmStateAndSettings() {
        val a = launch().get()
        // Exact alarms are denied through the shadow, so the bridge must report false and open the
        // per-app request screen with a package: URI.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(a.bridge().exactAlarmsAllowed())
        a.bridge().openExactAlarmSettings()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.action)
        assertEquals("package:${app.packageName}", i.dataString)
    }

    @Test
    fun calendarEventsAllDayTimedAndBadDate() {
        val a = launch().get()
        a.bridge().addToCalendar("Тема", "Пункты", "2026-12-18", "", "")
        var i = shadowOf(a).nextStartedActivity
        assertEquals(CalendarContract.Events.CONTENT_URI, i.data)
        assertTrue(i.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false))
        assertEquals(1797552000000L, i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(1797552000000L + 86_400_000L, i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        a.bridge().addToCalendar("Тема", "", "2026-12-18", "23:30", "00:15")
        i = shadowOf(a).nextStartedActivity
        val begin = i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)
        assertEquals(45 * 60_000L, i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin)
        a.bridge().addToCalendar("Тема", "", "18.12.2026", "", "")
        assertNull(shadowOf(a).nextStartedActivity)
        shadowOf(app).checkActivities(true)
        a.bridge().addToCalendar("Тема", "", "2026-12-18", "", "")
        assertEquals("window.App && App.onIntentError(\"calendar\")", a.lastJs())
    }

    @Test
    fun shareAndOpenUrlWithOnlySafeSchemes() {
        val a = launch().get()
        a.bridge().share("Тема молитвы")
        val chooser = shadowOf(a).nextStartedActivity
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Тема молитвы", sent.getStringExtra(Intent.EXTRA_TEXT))
        for (bad in listOf("javascript:alert(1)", "file:///data/x", "intent://x", "no scheme")) a.bridge().openUrl(bad)
        assertNull(shadowOf(a).nextStartedActivity)
        a.bridge().openUrl("HTTPS://church.example/needs/1")
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        a.bridge().openUrl("tel:+70000000000")
        assertEquals("window.App && App.onIntentError(\"browser\")", a.lastJs())
    }

    @Test
    fun systemBarsAndInsetsReachThePage() {
        val a = launch().get()
        a.bridge().setSystemBars("#2F4558", "#F3EFE7", true)
        val light = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        assertEquals(light, a.window.insetsController!!.systemBarsAppearance and
            (light or WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS))
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 32)).build()
        (a.web().parent as ViewGroup).dispatchApplyWindowInsets(insets)
        val d = app.resources.displayMetrics.density
        val top = (48 / d).toInt()
        val bottom = (32 / d).toInt()
        assertEquals("window.App && App.setInsets($top, $bottom)", a.lastJs())
        val ready = JSONObject(a.bridge().ready())
        assertEquals(top, ready.getInt("top"))
        assertEquals(bottom, ready.getInt("bottom"))
    }

    @Test
    fun speechWaitsForTheEngineThenStops() {
        val a = launch().get()
        a.bridge().speak("первая", "en")
        a.bridge().speak("вторая", "uk")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("вторая"), tts.spokenTextList)
        a.bridge().stopSpeaking()
        assertTrue(tts.isStopped)
        assertEquals("window.App && App.onSpeech('done')", a.lastJs())
    }

    @Test
    fun speechEngineFailureIsReported() {
        val a = launch().get()
        a.bridge().speak("текст", "ru")
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals("window.App && App.onSpeech('error')", a.lastJs())
    }

    @Test
    fun fastNotificationRunsAndIsRemoved() {
        val b = launch().get().bridge()
        b.startFast("1797552000000", "08:30", "За больных")
        val n = notifications().getNotification(Notifier.ID_FAST)
        assertEquals(1797552000000L, n.`when`)
        assertTrue(n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Начало в 08:30 · За больных", n.extras.getCharSequence("android.text").toString())
        b.stopFast()
        assertNull(notifications().getNotification(Notifier.ID_FAST))
    }

    @Test
    fun backupIsSavedAndOpened() {
        val a = launch().get()
        val file = Uri.parse("content://docs/backup.json")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(file, out)
        a.bridge().saveBackupFile("{\"a\":1}", "prayer-topics.json")
        val save = shadowOf(a).nextStartedActivity
        assertEquals("prayer-topics.json", save.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(a).receiveResult(save, Activity.RESULT_OK, Intent().setData(file))
        assertEquals("{\"a\":1}", out.toString(Charsets.UTF_8))
        assertEquals("window.App && App.onBackupSaved(true)", a.lastJs())
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream("{\"b\":\"в\"}".toByteArray()))
        a.bridge().openBackupFile()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, Intent().setData(file))
        assertEquals("window.App && App.onBackupLoaded(\"{\\\"b\\\":\\\"в\\\"}\")", a.lastJs())
    }

    @Test
    fun backupCancelledOrTooLong() {
        val a = launch().get()
        val file = Uri.parse("content://docs/big.json")
        a.bridge().openBackupFile()
        val open = shadowOf(a).nextStartedActivity
        val before = a.lastJs()
        shadowOf(a).receiveResult(open, Activity.RESULT_CANCELED, null)
        assertEquals(before, a.lastJs())
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(ByteArray(20_000_001) { 'x'.code.toByte() }))
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, Intent().setData(file))
        assertEquals("window.App && App.onBackupLoaded(null)", a.lastJs())
        a.bridge().saveBackupFile("{}", "x.json")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals("window.App && App.onBackupSaved(false)", a.lastJs())
        val huge = object : java.io.InputStream() { // 3 GiB of "x", more than one array can hold
            // A Long is required because 3 shl 30 is larger than Int.MAX_VALUE.
            var left = 3L shl 30
            override fun read() = if (left-- > 0) 'x'.code else -1
            // The bulk read fills up to len bytes per call, so reading the stream does not step
            // byte by byte through 3 GiB.
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                val n = minOf(len.toLong(), left).toInt()
                b.fill('x'.code.toByte(), off, off + n)
                left -= n
                return n
            }
        }
        shadowOf(app.contentResolver).registerInputStream(file, huge)
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, Intent().setData(file))
        assertEquals("window.App && App.onBackupLoaded(null)", a.lastJs())
    }

    @Test
    fun biometricCheckReportsSuccessAndError() {
        val a = launch().get()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        assertTrue(a.bridge().biometricAvailable())
        a.bridge().authenticate("Вход", "Отмена")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals("window.App && App.onBiometric(true)", a.lastJs())
        a.bridge().authenticate("Вход", "Отмена")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "отменено")
        idle()
        assertEquals("window.App && App.onBiometric(false)", a.lastJs())
    }

    @Test
    fun backGoesToThePageThenToTheBackground() {
        val a = launch().get()
        @Suppress("DEPRECATION")
        a.onBackPressed()
        assertEquals("(window.App && App.back && App.back()) ? true : false", a.lastJs())
        shadowOf(a.web()).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(shadowOf(a).isTaskMovedToBack)
        shadowOf(a.web()).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test
    fun resumeAndPauseAreToldToThePage() {
        val c = launch()
        c.pause()
        assertEquals("window.App && App.onPause && App.onPause()", c.get().lastJs())
        c.resume()
        assertEquals("window.App && App.onResume && App.onResume()", c.get().lastJs())
    }
}
