/*
 * Gives access to the main thread: checking whether the caller is on it, posting work to it and
 * asserting it. Threads, MpThreads, ThreadUtil and Platform each hand out the same
 * ThreadController object, and MpThreads also gives a main-thread coroutine scope that is made on
 * first use.
 */
package core

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * The app's main thread: posted work runs on the main looper, in the order posted.
 */
object ThreadController {
    fun isThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun post(runnable: () -> Unit) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    fun assertThread() {
        check(isThread()) { "Not the main thread: ${Thread.currentThread().name}" }
    }

    fun checkThread() = assertThread()
}

object Threads {
    fun main() = ThreadController
}

object MpThreads {
    private val scope by lazy { MainScope() }

    fun controller() = ThreadController

    fun mainContext(): CoroutineScope = scope
}

object ThreadUtil {
    fun getThreadController() = ThreadController
}

object Platform {
    fun getMainThreadController() = ThreadController

    fun getTimeMillis() = Time.getTimeMillis()
}

object Time {
    /**
     * Wall-clock milliseconds, so the value can jump when the device clock is changed.
     */
    fun getTimeMillis() = System.currentTimeMillis()
}
