/*
 * Makes its request through one child ResponseTask added in doInit. The child carries the group's
 * headers, manual flag, request params and processor. It copies the response headers, code and
 * body bytes back onto the group, then hands the bytes to the processor.
 */
package download

import okhttp3.Response

class HttpDownloadGroupTask(url: String) : UrlGroupTask(url) {
    override fun doInit() {
        val task = ResponseTask(this, url)
        task.headers = headers
        task.manual = manual
        task.requestParams = requestParams
        task.processor = processor
        add(task)
    }

    // Passes the response data on to the host group task.
    class ResponseTask (private val host: UrlGroupTask, url: String): HttpRequestTask(url) {
        override fun processResponse(response: Response) {
            host.responseHeaders = responseHeaders
            host.responseCode = responseCode
            val body = response.body
            // The whole body is read into memory; a null body leaves data null and skips the
            // processor.
            val bytes = body?.byteStream()?.readBytes()
            host.data = bytes
            bytes?.let {
                processor?.process(it)
            }
        }

    }
}
