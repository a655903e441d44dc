/*
 * Stand-in for androidx.webkit's WebViewAssetLoader (androidx.webkit:webkit), which the registries
 * here don't serve. Only the members that MainActivity calls. It serves https requests on
 * appassets.androidplatform.net whose path starts with a registered prefix from a path handler;
 * AssetsPathHandler opens the rest of the path from the app's assets. Any other address, or a
 * missing asset, gives null, so the WebView loads it itself.
 */
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {

    interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    class AssetsPathHandler(context: Context) : PathHandler {
        private val assets = context.assets

        override fun handle(path: String): WebResourceResponse? = try {
            WebResourceResponse(mimeType(path), null, assets.open(path))
        } catch (_: IOException) {
            null
        }
    }

    class Builder {
        private val handlers = ArrayList<Pair<String, PathHandler>>()

        fun addPathHandler(path: String, handler: PathHandler): Builder = apply { handlers.add(path to handler) }

        fun build() = WebViewAssetLoader(handlers)
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        for ((prefix, handler) in handlers) {
            if (path.startsWith(prefix)) handler.handle(path.substring(prefix.length))?.let { return it }
        }
        return null
    }

    companion object {
        const val DEFAULT_DOMAIN = "appassets.androidplatform.net"

        private val TYPES = mapOf(
            "html" to "text/html", "js" to "application/javascript", "css" to "text/css",
            "json" to "application/json", "png" to "image/png", "svg" to "image/svg+xml",
        )

        private fun mimeType(path: String) = TYPES[path.substringAfterLast('.').lowercase()] ?: "text/plain"
    }
}
