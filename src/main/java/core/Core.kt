/*
 * Shared helpers: a float range with random picks, left and right directions, a debug switch,
 * error reporting that logs before it sends to crash reporting, and the Android context holder
 * that AppHost fills in onCreate.
 */
package core

import android.content.Context
import crash.CrashReporter
import kotlin.random.Random

class FloatRange(private val min: Float, private val max: Float) {
    fun getMin() = min

    fun getMax() = max

    /**
     * Uniform in [min, max).
     */
    fun randomValue() = min + Random.nextFloat() * (max - min)
}

object Directions {
    const val LEFT = 1
    const val RIGHT = 2

    /**
     * Anything but LEFT gives LEFT: reverse(1) is 2, reverse(2) is 1, and reverse(0) is 1.
     */
    fun reverse(direction: Int) = if (direction == LEFT) RIGHT else LEFT
}

object Debug {
    @JvmField
    var isEnabled = false
}

/**
 * Logs an error and sends it to crash reporting.
 */
object ErrorHandler {
    fun reportError(message: String) = reportException(IllegalStateException(message))

    fun reportException(e: Throwable) {
        Logger.error(e.stackTraceToString())
        CrashReporter.reportException(e)
    }
}

object AndroidContextHolder {
    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }

    fun getContext(): Context = checkNotNull(context) { "Android context not set" }
}
