/*
 * Runs FileDownloadTask and HttpDownloadGroupTask under Robolectric against a local MockWebServer,
 * which answers with responses queued in advance. Each test starts a task through finish, which
 * keeps running the main looper until the task reports it is finished. The test then checks the
 * saved file, the progress values, the error id or what the server received. tearDown shuts the
 * server down and clears the global InternetLock that one test sets, so no lock carries into the
 * next test.
 */
package download

import android.net.ConnectivityManager
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.task.Task
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; the get: target puts the
     * annotation on the getter, where JUnit looks for rules.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        InternetLock.locked = false
    }

    /**
     * Starts the task through start, which is task.start by default or a retry call. It then polls
     * up to 2000 times, running the main looper's queued work and sleeping 5 ms between checks, so
     * it gives up after about 10 s of sleeping in all. It returns the task so a caller can read
     * its error at once.
     */
    private fun finish(task: Task, start: () -> Unit = task::start): Task {
        start()
        repeat(2000) {
            if (task.isFinished) return task
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("task did not finish")
    }

    /**
     * A repeating byte pattern of the given length, so a lost, doubled or reordered piece changes
     * the content and fails the array checks.
     */
    private fun body(size: Int) = ByteArray(size) { (it % 251).toByte() }

    @Test
    fun downloadsFilesUnderTheirLastPathSegment() {
        val dir = tmp.newFolder("dl")
        // A stale partial file for big.bin: after the download the final file must match the body
        // exactly, and this file must be gone.
        File(dir, "big.bin.download").writeText("leftover from an earlier try")
        for ((name, size) in listOf("small.txt" to 300, "big.bin" to 70_000)) {
            server.enqueue(MockResponse().setBody(Buffer().write(body(size))))
            // The file is named after the URL's last segment, so it lands directly in dir rather
            // than under a files folder.
            val task = FileDownloadTask(server.url("/files/$name").toString(), dir.path)
            val progress = ArrayList<Int>()
            task.onProgressSignal.add {
                assertTrue(Looper.myLooper() == Looper.getMainLooper())
                progress.add(it.progressCurrent)
            }
            finish(task)
            assertTrue(task.isSuccess)
            assertEquals(File(dir, name).absolutePath, task.resultFile!!.absolutePath)
            assertArrayEquals(body(size), File(dir, name).readBytes())
            assertEquals(100, progress.last())
        }
        assertFalse(File(dir, "big.bin.download").exists())
        assertEquals(setOf("small.txt", "big.bin"), dir.list()!!.toSet())

        // no content length: no progress below 0
        server.enqueue(MockResponse().setChunkedBody(Buffer().write(body(70_000)), 8192))
        val chunked = FileDownloadTask(server.url("/chunked.bin").toString(), dir.path)
        val progress = ArrayList<Int>()
        chunked.onProgressSignal.add { progress.add(it.progressCurrent) }
        finish(chunked)
        assertTrue(chunked.isSuccess)
        assertArrayEquals(body(70_000), File(dir, "chunked.bin").readBytes())
        // Even without a length the task sends at least one update, and every value stays within 0
        // to 100.
        assertTrue(progress.isNotEmpty() && progress.all { it in 0..100 })
    }

    @Test
    fun errorsEndTheTaskAndRetrySucceeds() {
        val dir = tmp.newFolder("dl")
        // Queued in request order: the 404 answers the first attempt and the body answers the
        // retry.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("ok"))
        val task = FileDownloadTask(server.url("/a.txt").toString(), dir.path)
        assertEquals("loadError", finish(task).error?.id)
        finish(task) { task.retry(true) }
        assertTrue(task.isSuccess)
        assertEquals("ok", File(dir, "a.txt").readText())
        // The first recorded request was the failed attempt; the retry's request carries retry's
        // argument in its manual header.
        server.takeRequest()
        assertEquals("true", server.takeRequest().getHeader("manual"))

        InternetLock.locked = true
        val locked = FileDownloadTask(server.url("/b.txt").toString(), dir.path)
        assertEquals("internetAccessLocked", finish(locked).error?.id)
        InternetLock.locked = false
        server.enqueue(MockResponse().setBody("b"))
        finish(locked) { locked.retry(false) }
        assertTrue(locked.isSuccess)

        val noSegment = { FileDownloadTask(server.url("/").toString(), dir.path) }
        assertEquals("loadError", finish(noSegment()).error?.id)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network the same segmentless URL fails with noConnection instead of
        // loadError, so the connectivity check comes first.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("noConnection", finish(noSegment()).error?.id)
    }

    @Test
    fun groupTaskHoldsTheResponse() {
        server.enqueue(MockResponse().setBody("data").setHeader("X-Reply", "r"))
        val task = HttpDownloadGroupTask(server.url("/json").toString())
        task.headers = mapOf("X-Key" to "k")
        task.requestParams = mapOf("q" to "1 2")
        var processed: ByteArray? = null
        task.processor = ResponseProcessor { processed = it }
        finish(task)
        assertTrue(task.isSuccess)
        assertEquals(200, task.responseCode)
        assertEquals("r", task.responseHeaders!!["X-Reply"])
        assertArrayEquals("data".toByteArray(), task.data)
        assertArrayEquals(task.data, processed)
        val request = server.takeRequest()
        assertEquals("k", request.getHeader("X-Key"))
        // The value arrives decoded as 1 2, so the space was encoded into the URL's query.
        assertEquals("1 2", request.requestUrl!!.queryParameter("q"))
    }
}
