package download

import okhttp3.Headers
import rs.lib.mp.task.CompositeTask

fun interface ResponseProcessor {
    fun process(bytes: ByteArray)
}

/**
 * Loads [url] with [headers] and [requestParams] (query parameters); the response ends up in
 * [responseCode], [responseHeaders] and [data].
 */
open class UrlGroupTask(val url: String) : CompositeTask() {
    var headers: Map<String, String> = emptyMap()
    var requestParams: Map<String, String> = emptyMap()
    var processor: ResponseProcessor? = null
    var responseHeaders: Headers? = null
    var responseCode = 0
    var data: ByteArray? = null
}
