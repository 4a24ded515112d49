package rs.lib.mp.json

import java.io.File
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

/**
 * Reads a json object from the file at [path]; [onWorkerJsonLoadFinish] gets it before the task
 * finishes. A missing file is an error unless [setNoFileOk] allows it.
 */
class JsonLoadTask(val path: String) : Task() {
    private var noFileOk = false
    private var json: JsonObject? = null
    val onWorkerJsonLoadFinish = Signal<JsonObject>()

    fun setNoFileOk(value: Boolean) {
        noFileOk = value
    }

    fun getMpJson(): JsonObject = checkNotNull(json) { "json not loaded, path=$path" }

    override fun doStart() {
        val file = File(path)
        if (!file.exists()) {
            if (noFileOk) done() else errorFinish(RsError("loadError", "File not found", "path=$path"))
            return
        }
        val loaded = try {
            JsonUtil.parse(file.readText())
        } catch (e: Exception) {
            null
        }
        if (loaded == null) {
            errorFinish(RsError("loadError", "Json parse error", "path=$path"))
            return
        }
        json = loaded
        onWorkerJsonLoadFinish.dispatch(loaded)
        done()
    }
}
