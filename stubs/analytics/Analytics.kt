// Stand-in for the analytics service, which these machines lack: it keeps the logged events in
// memory and logs them.
package analytics

import core.Logger

object Analytics {
    val events = ArrayList<Pair<String, Map<String, String>>>()

    fun logEvent(name: String, params: Map<String, String>) {
        Logger.log("analytics: $name $params")
        events.add(name to params)
    }
}
