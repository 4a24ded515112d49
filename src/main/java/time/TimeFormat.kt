/*
 * A time format is made only from a pattern that SimpleDateFormat accepts; TimeSettings holds the
 * chosen one, which is null until set.
 */
package time

import java.text.SimpleDateFormat

class TimeFormat private constructor(val pattern: String) {
    companion object {
        /**
         * Null when the pattern is not a valid time pattern.
         */
        fun parse(pattern: String): TimeFormat? = try {
            // Built only to check the pattern: an unknown pattern letter throws
            // IllegalArgumentException.
            SimpleDateFormat(pattern)
            TimeFormat(pattern)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

object TimeSettings {
    private var timeFormat: TimeFormat? = null

    fun getTimeFormat() = timeFormat

    fun setTimeFormat(format: TimeFormat) {
        timeFormat = format
    }
}
