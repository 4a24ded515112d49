/*
 * Loads the options JSON file as a composite task and feeds the result into the options tree.
 * doInit picks the path and adds a JsonLoadTask child whose listener makes YoModel.options read
 * the JSON and then calls the doAfterOptionsRead hook. doFinish then marks the options loaded and
 * enabled, and reports any load error to CrashReporter.
 */
package yo.lib.mp.model.options

import crash.CrashReporter
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.MpFile
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

open class OptionsLoadTask(val options: Options) : CompositeTask() {
    lateinit var jsonLoadTask: JsonLoadTask
    val json: JsonObject
        get() = this.jsonLoadTask.getMpJson()

    private val workerJsonLoadFinish = object : EventListener<JsonObject>() {
        override fun onEvent(json: JsonObject) {
            YoModel.options.readJson(json)
            this@OptionsLoadTask.doAfterOptionsRead()
        }
    }

    /**
     * Runs whether or not loading succeeded, so the options are marked loaded and enabled even
     * after an error.
     */
    override fun doFinish(e: TaskEvent) {
        options.loaded = true
        options.apply()
        options.enableModifications()
        options.enableMainThreadProtection()
        if (!isSuccess) {
            CrashReporter.putValue("error", "" + this.error)
            CrashReporter.reportException(IllegalStateException("Options read, error"))
        }
    }

    override fun doInit() {
        val task = JsonLoadTask(choosePath(options))
        task.setNoFileOk(true)
        task.onWorkerJsonLoadFinish.add(workerJsonLoadFinish)
        this.jsonLoadTask = task
        this.add(jsonLoadTask)
    }

    protected open fun doAfterOptionsRead() {
    }

    companion object {

        /**
         * Chooses with file path to read - Either [Options.path] or oldFile
         */
        private fun choosePath(options: Options): String {
            var result = options.path
            if (Options.LOAD_TEST_FILE) {
                result = "test_options.js"
            } else {
                // If options.path does not exist, its ".oldFile" sibling is read when present;
                // otherwise the original path is kept, and setNoFileOk lets the missing file pass
                // without an error.
                val optionsFile = MpFile(options.path)
                if (!optionsFile.exists()) {
                    val oldFile = MpFile(options.path + ".oldFile")
                    val current = if(oldFile.exists()) oldFile else optionsFile
                    result = current.getPath()
                }
            }
            return result
        }
    }
}
