/*
 * Launches MainActivity the way the shared launch() does and reports the URL its WebView loaded.
 * It asks the WebView's own client for that page and prints the page's title, or null if the
 * client did not serve it. The companion's lookup and request builder are also used by the other
 * tests.
 */
package ru.syvario.prayertopics

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app in its host, Robolectric, as the launcher starts it, optionally with a
 * deep link (-Dlink=prayertopics://friday), and prints what the screen got.
 *
 *   mvn -q test -Dtest=Start [-Dlink=prayertopics://friday]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // A blank or absent property means a launcher start with no link.
        val link = System.getProperty("link").orEmpty()
        val activity = launch(link.ifBlank { null }).get()
        val web = webViewOf(activity)
        val url = shadowOf(web).lastLoadedUrl
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, requestFor(url))
        val title = page?.data?.bufferedReader()?.use { it.readText() }
            ?.let { Regex("<title>(.*?)</title>").find(it)?.groupValues?.get(1) }
        println("loaded: $url")
        println("title: $title")
    }

    companion object {
        /**
         * This relies on the layout: the content view's first child is a ViewGroup whose first
         * child is the WebView. Any other nesting breaks every test that uses web().
         */
        fun webViewOf(activity: MainActivity): WebView =
            (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

        /**
         * A minimal main-frame GET with no headers, used only to ask the WebView's client for a
         * URL.
         */
        fun requestFor(url: String): WebResourceRequest = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
