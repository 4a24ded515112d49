// Stand-in for the crash reporting service, which these machines lack: it keeps what it is sent
// (keys and exceptions) in memory and logs it, so the app runs and a test can read the reports.
package crash

import core.Logger

object CrashReporter {
    val values = LinkedHashMap<String, String?>()
    val exceptions = ArrayList<Throwable>()

    fun putValue(key: String, value: String?) {
        values[key] = value
    }

    fun reportException(e: Throwable) {
        Logger.log("crash report: $e")
        exceptions.add(e)
    }
}
