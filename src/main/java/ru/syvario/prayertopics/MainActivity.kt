/*
 * Hosts a single-page web app from the APK assets in a full-screen WebView and connects it to
 * native features. Pages load through WebViewAssetLoader under an https origin, and the page calls
 * into the activity through the object registered as "Android". Results go back to the page only
 * through callJs, which runs window.App callbacks on the UI thread. Data that arrives before the
 * page is ready is held in fields until it can be delivered: the deep link, the insets and the
 * first speech phrase. Backup JSON is held between the file picker launch and onActivityResult.
 */
package ru.syvario.prayertopics

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.webkit.WebViewAssetLoader
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Полноэкранный WebView.
 *
 * На Android 15+ WebView рисуется под системными барами, а отступы передаются
 * в JavaScript через App.setInsets(top, bottom).
 *
 * Страница грузится https-ссылкой appassets.androidplatform.net/assets/www/...
 * через WebViewAssetLoader вместо file://.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Request codes that tell apart the permission answer and the two document-picker results
         * in the result callbacks.
         */
        private const val REQ_NOTIFICATIONS = 42
        private const val REQ_SAVE = 43
        private const val REQ_OPEN = 44
    }

    private lateinit var webView: WebView
    private lateinit var assetLoader: WebViewAssetLoader
    /**
     * Held as Any? and cast back in onDestroy. It stays null below API 33, where onBackPressed
     * handles back instead.
     */
    private var backCallback: Any? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var pendingSpeech: String? = null // фраза, запрошенная до инициализации движка
    /**
     * Remembered so that onPageReady can hand over insets that were applied before the page's
     * JavaScript existed.
     */
    private var lastInsets = intArrayOf(0, 0) // top/bottom в dp
    private var pendingLink: String? = null
    /**
     * Once true, new deep links go straight to App.openLink instead of waiting in pendingLink.
     */
    private var pageReady = false
    /**
     * JSON waiting to be written after the create-document picker returns. It is cleared in
     * onActivityResult whatever the outcome.
     */
    private var pendingBackup: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifier.ensureChannels(this)

        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        val root = FrameLayout(this)
        webView = WebView(this)
        // Фон WebView до загрузки страницы.
        webView.setBackgroundColor(Color.parseColor("#F3EFE7"))
        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        setupInsets(root)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            setSupportZoom(false)
        }
        webView.addJavascriptInterface(AppBridge(this), "Android")
        webView.webViewClient = object : WebViewClient() {
            // Returns null for any URL the loader does not match, which lets the WebView load it
            // normally.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest,
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            // Внешние ссылки — в системный обработчик.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                val url = request.url
                if (url.host == "appassets.androidplatform.net") return false
                try {
                    // If no app can handle the URL, the exception is swallowed. Returning true
                    // still keeps the WebView from navigating away.
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (_: Exception) {
                }
                return true
            }
        }

        // Read before the page loads. The page receives it later through onPageReady, which clears
        // it so it is delivered once.
        pendingLink = intent?.data?.toString()
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")

        setupBack()
        ReminderScheduler.scheduleAll(this)
        SyncWorker.schedule(this)
        PrayerWidget.updateAll(this)
    }

    /** На Android 15+ рисуем WebView под системными барами, отступы отдаём в JS. */
    private fun setupInsets(root: FrameLayout) {
        // Below API 35 no listener is set, so lastInsets stays 0/0 and the page gets no setInsets
        // call.
        if (Build.VERSION.SDK_INT < 35) return
        root.setOnApplyWindowInsetsListener { _, insets ->
            val sys = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            val ime = insets.getInsets(WindowInsets.Type.ime())
            // Клавиатура перекрывает область под панелью навигации — поле ввода
            // не должно прятаться за ней; иначе отдаём корректный отступ.
            (webView.layoutParams as FrameLayout.LayoutParams).let {
                // A margin equal to the keyboard height shrinks the WebView above the keyboard. It
                // is reset to 0 when the keyboard closes.
                it.bottomMargin = ime.bottom
                webView.layoutParams = it
            }
            val density = resources.displayMetrics.density
            // Pixels are converted to dp for CSS. For example, a 66 px status bar at density 2.75
            // gives 24.
            val topDp = (sys.top / density).toInt()
            // While the keyboard is open the bottom margin already clears the navigation area, so
            // the page is told 0 to avoid double padding.
            val bottomDp = if (ime.bottom > 0) 0 else (sys.bottom / density).toInt()
            callJs("window.App && App.setInsets($topDp, $bottomDp)")
            lastInsets = intArrayOf(topDp, bottomDp)
            // Returning the insets unconsumed leaves them available to the WebView as well.
            insets
        }
    }

    private fun setupBack() {
        if (Build.VERSION.SDK_INT >= 33) {
            val cb = OnBackInvokedCallback { handleBack() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
            backCallback = cb
        }
    }

    /**
     * Asks the page first. evaluateJavascript delivers the result as JSON text, so only the
     * literal "true" counts as handled. A missing App or a falsy App.back() sends the task to the
     * background instead of finishing the activity.
     */
    private fun handleBack() {
        // Если страница не обработала back, приложение уходит в фон.
        webView.evaluateJavascript("(window.App && App.back && App.back()) ? true : false") { res ->
            if (res != "true") moveTaskToBack(true)
        }
    }

    @Deprecated("Для Android 12 и ниже")
    override fun onBackPressed() = handleBack()

    /**
     * Posts to the UI thread because callers include TTS and other non-UI callbacks. Calls made
     * before webView is assigned are dropped silently.
     */
    fun callJs(script: String) {
        runOnUiThread { if (::webView.isInitialized) webView.evaluateJavascript(script, null) }
    }

    /** Страница готова — отдаём ей отложенную ссылку и отступы. */
    @Throws(JSONException::class)
    fun onPageReady(): String {
        // Returns, for example, {"link":"","top":24,"bottom":16}. An empty link means no pending
        // deep link.
        pageReady = true
        val link = pendingLink ?: ""
        pendingLink = null
        return JSONObject()
            .put("link", link)
            .put("top", lastInsets[0])
            .put("bottom", lastInsets[1])
            .toString()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without data are ignored. Quoting turns the link into a safe JS string literal.
        val link = intent.data?.toString() ?: return
        if (pageReady) callJs("window.App && App.openLink(${JSONObject.quote(link)})")
        else pendingLink = link
    }

    override fun onResume() {
        super.onResume()
        callJs("window.App && App.onResume && App.onResume()")
    }

    override fun onPause() {
        super.onPause()
        callJs("window.App && App.onPause && App.onPause()")
        // The widget is refreshed each time the activity goes to the background.
        PrayerWidget.updateAll(this)
    }

    override fun onDestroy() {
        // Releasing the engine here frees the TTS service binding. The back callback is
        // unregistered only where it could have been registered.
        tts?.shutdown()
        tts = null
        if (Build.VERSION.SDK_INT >= 33) {
            (backCallback as? OnBackInvokedCallback)?.let {
                onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
            }
        }
        super.onDestroy()
    }

    /* ======================  Уведомления  ====================== */

    fun askNotificationPermission() {
        // Below API 33 the permission does not exist, so the page is told true at once.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        } else {
            callJs("window.App && App.onPermission(true)")
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_NOTIFICATIONS) {
            // grantResults is empty when the request is interrupted, which is reported as not
            // granted.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            callJs("window.App && App.onPermission($granted)")
            // Reminders are rescheduled after either answer.
            ReminderScheduler.scheduleAll(this)
        }
    }

    /* ======================  Системные бары  ====================== */

    fun applySystemBars(status: String, nav: String, lightNav: Boolean) {
        // Bar colors are set only below API 35, where bars are not drawn over content. An
        // unparsable color aborts the whole call, icon appearance included.
        if (Build.VERSION.SDK_INT < 35) {
            try {
                @Suppress("DEPRECATION")
                window.statusBarColor = Color.parseColor(status)
                @Suppress("DEPRECATION")
                window.navigationBarColor = Color.parseColor(nav)
            } catch (_: IllegalArgumentException) {
                return
            }
        }
        if (Build.VERSION.SDK_INT < 30) {
            @Suppress("DEPRECATION")
            val flags = window.decorView.systemUiVisibility
            @Suppress("DEPRECATION")
            val newFlags = if (lightNav)
                (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()) or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            else flags and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = newFlags
            return
        }
        // Android 11+: светлые иконки статус-бара, иконки навигации — по lightNav.
        window.insetsController?.apply {
            // A mask with value 0 always clears the light status appearance, so status icons stay
            // light on API 30+.
            setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            setSystemBarsAppearance(
                if (lightNav) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        }
    }

    /* ======================  Диктовка (TTS)  ====================== */

    fun speak(text: String, lang: String) {
        // The first call only creates the engine. The phrase waits in pendingSpeech until
        // onTtsInit runs.
        if (tts == null) {
            pendingSpeech = text
            tts = TextToSpeech(this) { status -> onTtsInit(status, lang) }
            return
        }
        // While initialising, a later call replaces the pending phrase, so only the last one is
        // spoken. That phrase uses the lang captured by the call that created the engine.
        if (ttsReady) speakNow(text, lang) else pendingSpeech = text
    }

    private fun onTtsInit(status: Int, lang: String) {
        // Runs when the engine reports its init status. On failure the pending phrase is dropped
        // and the page gets 'error'.
        ttsReady = status == TextToSpeech.SUCCESS
        if (!ttsReady) {
            pendingSpeech = null
            // The failed engine is dropped, so the next speak() creates a new one.
            tts?.shutdown()
            tts = null
            callJs("window.App && App.onSpeech('error')")
            return
        }
        // The listener callbacks arrive off the UI thread, which callJs handles by posting.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                callJs("window.App && App.onSpeech('start')")
            }

            override fun onDone(utteranceId: String) {
                callJs("window.App && App.onSpeech('done')")
            }

            @Deprecated("Устаревший вариант, оставлен для старых Android")
            override fun onError(utteranceId: String) {
                callJs("window.App && App.onSpeech('error')")
            }
        })
        pendingSpeech?.let { speakNow(it, lang) }
        pendingSpeech = null
    }

    private fun speakNow(text: String, lang: String) {
        val engine = tts ?: return
        // Unknown codes, including null-like values from the page, fall back to Russian.
        val locale = when (lang) {
            "uk" -> Locale("uk", "UA")
            "en" -> Locale.US
            else -> Locale("ru", "RU")
        }
        val res = engine.setLanguage(locale)
        // If the chosen language lacks data or support, speech falls back to Russian and still
        // proceeds. The result of that second setLanguage call is not checked.
        if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
            engine.setLanguage(Locale("ru", "RU")) // запасной вариант: диктуем на русском
        }
        // QUEUE_FLUSH cuts off any phrase still playing. The time-based utterance ID only has to
        // be non-null for the progress listener to fire.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pt-${System.currentTimeMillis()}")
    }

    fun stopSpeaking() {
        tts?.stop()
        // 'done' is sent directly, even when nothing was playing.
        callJs("window.App && App.onSpeech('done')")
    }

    /* ======================  Бэкап (системный выбор файла)  ====================== */

    fun createBackupFile(json: String, name: String) {
        // Stored because the picker result arrives in a later callback with no access to this
        // argument.
        pendingBackup = json
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/json")
            .putExtra(Intent.EXTRA_TITLE, name)
        try {
            startActivityForResult(intent, REQ_SAVE)
        } catch (_: Exception) {
            // Failure to launch the picker, for example when no document provider exists, is
            // reported the same way as a failed save.
            callJs("window.App && App.onBackupSaved(false)")
        }
    }

    fun openBackupFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        try {
            startActivityForResult(intent, REQ_OPEN)
        } catch (_: Exception) {
            callJs("window.App && App.onBackupLoaded(null)")
        }
    }

    @Deprecated("Простой способ для Activity без AndroidX")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        when (requestCode) {
            REQ_SAVE -> {
                val json = pendingBackup
                pendingBackup = null
                // Each condition short-circuits: a cancelled picker, a missing URI or a missing
                // JSON gives false without opening a stream. Mode "wt" truncates an existing file
                // before writing.
                val ok = resultCode == RESULT_OK && uri != null && json != null &&
                    try {
                        contentResolver.openOutputStream(uri, "wt")?.use {
                            it.write(json.toByteArray(Charsets.UTF_8))
                        }
                        true
                    } catch (_: Exception) {
                        false
                    }
                callJs("window.App && App.onBackupSaved($ok)")
            }
            // A cancelled open picker sends no App.onBackupLoaded callback at all.
            REQ_OPEN -> if (resultCode == RESULT_OK && uri != null) {
                val text = try {
                    // Reading stops just past the limit, so a huge file is never held whole.
                    contentResolver.openInputStream(uri)?.reader(Charsets.UTF_8)?.use {
                        val sb = StringBuilder()
                        val buf = CharArray(8192)
                        // The check runs before each read, so the builder can exceed 20,000,000
                        // chars by at most one 8192-char buffer. For example, at 19,999,999 chars
                        // one more read may bring it to 20,008,191.
                        while (sb.length <= 20_000_000) { val n = it.read(buf); if (n < 0) break; sb.append(buf, 0, n) }
                        sb.toString()
                    }
                } catch (_: Exception) {
                    null
                }
                // Text over the limit, an unreadable stream or a null stream is reported as null.
                // Text at or under the limit goes over as a quoted JS string.
                val arg = if (text != null && text.length <= 20_000_000) JSONObject.quote(text) else "null"
                callJs("window.App && App.onBackupLoaded($arg)")
            }
        }
    }

    /* ======================  Биометрия  ====================== */

    fun biometricAvailable(): Boolean {
        if (Build.VERSION.SDK_INT < 29) return false
        val bm = getSystemService(BiometricManager::class.java) ?: return false
        // API 30+ checks weak biometrics explicitly. On API 29 the no-argument check is used
        // instead.
        return if (Build.VERSION.SDK_INT >= 30) {
            bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        } else {
            legacyCanAuthenticate(bm)
        }
    }

    @Suppress("DEPRECATION")
    private fun legacyCanAuthenticate(bm: BiometricManager): Boolean =
        bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

    fun authenticate(title: String, cancelText: String) {
        if (Build.VERSION.SDK_INT < 29) {
            callJs("window.App && App.onBiometric(false)")
            return
        }
        // The main executor runs the callbacks on the UI thread.
        val executor = mainExecutor
        val builder = BiometricPrompt.Builder(this)
            .setTitle(title)
            .setNegativeButton(cancelText, executor) { _, _ ->
                callJs("window.App && App.onBiometric(false)")
            }
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        }
        // A single unrecognised attempt keeps the prompt open and sends nothing to the page. Only
        // success, an error or the negative button reports a result.
        builder.build().authenticate(CancellationSignal(), executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    callJs("window.App && App.onBiometric(true)")
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    callJs("window.App && App.onBiometric(false)")
                }
            })
    }
}
