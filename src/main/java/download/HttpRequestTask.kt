/*
 * Subclasses supply only processResponse, and done or errorFinish is called on the main thread, so
 * finish listeners run there.
 */
package download

import i18n.Translator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.IOException

/**
 * Performs the request on an IO thread, hands the response to [processResponse] there, and
 * finishes on the main thread; a failed request ends in "loadError".
 */
abstract class HttpRequestTask(val url: String) : Task() {
    var headers: Map<String, String> = emptyMap()
    var requestParams: Map<String, String> = emptyMap()
    var processor: ResponseProcessor? = null
    var responseHeaders: Headers? = null
    var responseCode = 0

    protected abstract fun processResponse(response: Response)

    override fun doStart() {
        RequestTracker.track(url, constructionStack, name, manual)
        // toHttpUrl throws IllegalArgumentException for a malformed url, here in doStart on the
        // caller's thread, before any coroutine is launched.
        val httpUrl = url.toHttpUrl().newBuilder()
        // Parameters are added after any query already in the url: "...?x=1" with y=2 gives
        // "...?x=1&y=2".
        requestParams.forEach { (key, value) -> httpUrl.addQueryParameter(key, value) }
        val request = Request.Builder().url(httpUrl.build()).headers(headers.toHeaders()).build()
        CoroutineScope(Dispatchers.IO).launch {
            val error = try {
                // use closes the response once processResponse returns, so the body has to be read
                // inside it.
                HttpClientProvider.get().newCall(request).execute().use {
                    responseCode = it.code
                    responseHeaders = it.headers
                    processResponse(it)
                }
                null
            } catch (e: IOException) {
                RsError("loadError", Translator.translate("Network error"), "url=$url", e)
            }
            withContext(Dispatchers.Main) { if (error == null) done() else errorFinish(error) }
        }
    }
}
