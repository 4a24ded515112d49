/*
 * Downloads one URL into a directory as a task. doStart or doRetry creates a main-thread coroutine
 * scope and launches the download. The download takes the file name from the URL's last path
 * segment, streams the HTTP body on the IO dispatcher into a temporary file while posting progress
 * on the main dispatcher, then renames the file into place and calls done(). Exceptions thrown
 * inside the coroutine reach DownloadErrorHandler, which turns them into an RsError for
 * errorFinish. doFinish cancels the scope, so finishing the task stops any running job. The scope
 * must exist before startDownload, because launch is called on it with a safe call and does
 * nothing when it is null.
 */
package download

import android.net.Uri
import java.io.File
import java.io.IOException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

import okio.BufferedSink
import okio.buffer
import okio.sink

import analytics.Analytics
import i18n.Translator
import logging.LogFlags
import core.Logger

import rs.lib.mp.RsError
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.TaskEvent

class FileDownloadTask(url: String, destinationPath: String) : UrlFileTask(url, destinationPath) {
    private var request: Request? = null
    /**
     * A fresh scope is created for each start or retry and cleared by cancelJob; job holds the
     * coroutine launched in it.
     */
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    /**
     * Cancelling the scope also cancels the job launched in it, and clearing both references lets
     * a later retry begin with a new scope; with no scope this does nothing.
     */
    private fun cancelJob() {
        scope?.let {
            it.cancel()
            job = null
            scope = null
        }
    }

    // Downloads into a temporary ".download" file and renames it to the target file when complete.
    private fun startDownload(manual: Boolean) {
        // The lock is checked before anything is launched, so a locked state finishes the task
        // with an error at once and never touches the file system.
        if (InternetLock.isLocked()) {
            val e = RsError("internetAccessLocked", Translator.translate("Update error"))
            e.details = "InternetLock activated"
            errorFinish(e)
            return
        }
        // Passing the handler to launch sends failures from the coroutine, such as the IOException
        // for a bad response code or a failed checkNotNull, to errorFinish; cancellation
        // exceptions are not passed to a coroutine exception handler.
        val handler = DownloadErrorHandler(CoroutineExceptionHandler, this)
        job = scope?.launch(handler) {
            val uri = this@FileDownloadTask.url
            val (dir, targetFile, tmpFile) = withContext(Dispatchers.IO) {
                val dir = File(destinationPath)
                dir.mkdirs()
                // For example, a URL ending in "/maps/b.zip" gives target "b.zip" and temporary
                // file "b.zip.download"; a URL with no path segment throws here and is reported
                // through the handler.
                val lastPathSegment = checkNotNull(Uri.parse(uri).lastPathSegment)
                val targetFile = File(dir, lastPathSegment)
                val tmpFile = File(dir, targetFile.name + ".download")
                // Any leftover temporary file from an earlier attempt is removed before the new
                // body is written.
                if (tmpFile.exists()) tmpFile.delete()
                Triple(dir, targetFile, tmpFile)
            }
            Analytics.logEvent("download_file", hashMapOf("name" to targetFile.name))

            Logger.i("HttpDownload", "download_file, path=${targetFile.path}")

            RequestTracker.track(uri, constructionStack, name, manual)

            val httpRequest = Request.Builder()
                .url(uri)
                .addHeader("Cache-Control", "no-cache")
            // The manual flag is both sent as a request header and passed to RequestTracker above.
            if (manual) httpRequest.addHeader("manual", "true")
            val request = httpRequest.build()
            this@FileDownloadTask.request = request

            withContext(Dispatchers.IO) {
                Logger.i("HttpDownload", "performing request $uri")
                // execute() blocks until the response arrives, which is why this runs on the IO
                // dispatcher.
                val response = HttpClientProvider.get().newCall(request).execute()
                Logger.i("HttpDownload", "performing response=$response $uri")
                // Any response code outside the success range closes the response and throws, so
                // the handler reports it as either "noConnection" or "loadError".
                if (!response.isSuccessful) {
                    response.close()
                    throw IOException("Error response code ${response.code}")
                }
                val body = response.body
                // With a null body nothing is written and the temporary file does not exist, so
                // the rename below fails and the task finishes with the saving error.
                if (body != null) {
                    val fileSize: Long = body.contentLength()
                    val bufferSize = 8 * 1024
                    val sink: BufferedSink = tmpFile.sink().buffer()

                    val source = body.source()
                    val sinkBuffer = sink.buffer
                    var bytesRead: Long = 0
                    var totalRead: Long = 0
                    // Closed also when the read fails or the task is cancelled.
                    try {
                        do {
                            // Each read moves up to 8 KiB straight into the sink's buffer;
                            // emitCompleteSegments writes only full segments to disk, and the
                            // flush after the loop writes the remainder.
                            bytesRead = source.read(sinkBuffer, bufferSize.toLong())
                            if (bytesRead == -1L) break
                            sink.emitCompleteSegments()
                            totalRead += bytesRead
                            // For example, 4096 of 16384 bytes read gives 25; the bounds keep reported
                            // progress within 0..100, so a body of unknown length (-1) reports 0.
                            val percent = (100 * totalRead / fileSize).toInt()
                            val progress = percent.coerceIn(0, 100)

                            // Switching to Main for each chunk is a suspension point, so
                            // cancelling the scope stops the loop there with a
                            // CancellationException.
                            withContext(Dispatchers.Main) {
                                if (LogFlags.verbose) Logger.i("HttpDownload", "downloadProgress: $progress of 100 for " + uri)
                                this@FileDownloadTask.progress(progress, 100)
                            }

                        } while (bytesRead != -1L)
                        sink.flush()
                    } finally {
                        sink.close()
                        source.close()
                    }
                }
            }
            Logger.i("HttpDownload", "onDownloadComplete(), uri=$uri")

            // A task cancelled during the transfer never renames the temporary file or publishes a
            // result.
            if (isCancelled) return@launch
            val isRenamed = tmpFile.renameTo(targetFile)
            // resultFile is set even when the rename fails.
            resultFile = LocalFile(targetFile.absolutePath)

            if (isRenamed) {
                reportSuccess()
            } else {
                Logger.i("HttpDownload", "downloadFile: ERROR renaming ${tmpFile.absolutePath} to ${targetFile.absolutePath}")

                errorFinish(RsError("error", Translator.translate("Error"), "Error saving download file"))
            }
        }
    }

    private fun reportSuccess() {
        // resultFile was assigned just before this call, so the check holds on the success path.
        val file = checkNotNull(resultFile)
        Logger.i("HttpDownload", "Download success, file path=${file.path}, exists=${file.exists()}")
        done()
    }

    override fun doFinish(e: TaskEvent) {
        cancelJob()
    }

    override fun doRetry(manual: Boolean) {
        error = null
        cancelJob()
        // Retrying clears the previous error and cancels the old job before starting over in a new
        // scope.
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    override fun doStart() {
        scope = CoroutineScope(Dispatchers.Main)
        startDownload(manual)
    }

    /**
     * Using the CoroutineExceptionHandler key is what lets the coroutine machinery find this
     * element as the exception handler of the launched job.
     */
    private class DownloadErrorHandler(key: CoroutineExceptionHandler.Key, private val task: FileDownloadTask) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, e: Throwable) {
            val uri = task.url
            Logger.i("HttpDownload", "onDownloadError(), error=$e, uri=$uri")
            var errorText = Translator.translate("Network error")
            // Connectivity is checked when the error occurs: offline gives type "noConnection"
            // with text "No connection", otherwise "loadError" with "Network error".
            val type = when {
                NetworkStatus.isOffline() -> {
                    errorText = Translator.translate("No connection")
                    "noConnection"
                }
                else -> "loadError"
            }
            val error = RsError(type, task.error, errorText)
            // The failing URL is kept in the error details.
            error.details = "url=${task.url}"
            task.errorFinish(error)
        }
    }

    companion object

}
