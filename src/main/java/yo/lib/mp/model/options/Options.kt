package yo.lib.mp.model.options

import core.ThreadUtil
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The app's options: the root node (sound, ui, unitSystem) read from and written to the json file at [path].
 */
class Options {
    lateinit var path: String
    var loaded = false
    private val root = OptionsNode("root").apply {
        addChild(SoundOptions)
        addChild(UiOptions)
        addChild(UnitSystemOptions)
    }
    private var isInvalid = false
    private var isModificationsEnabled = false
    private var isMainThreadProtectionEnabled = false

    fun readJson(json: JsonObject?) = root.readJson(json)

    /**
     * Marks options as changed. Changes count only once modifications are enabled (after the load),
     * and must then come on the main thread when main-thread protection is enabled.
     */
    fun invalidate() {
        if (isMainThreadProtectionEnabled) ThreadUtil.getThreadController().checkThread()
        if (isModificationsEnabled) isInvalid = true
    }

    /**
     * Writes the json to [path] when options changed. The previous file stays as ".oldFile" until
     * the new one is written, and the load reads it when [path] is missing.
     */
    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        val json = LinkedHashMap<String, JsonElement>()
        root.writeJson(json)
        val file = File(path)
        val oldFile = File("$path.oldFile")
        file.renameTo(oldFile)
        file.writeText(JsonObject(json).toString())
        oldFile.delete()
    }

    fun enableModifications() {
        isModificationsEnabled = true
    }

    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }

    companion object {
        /**
         * When true, the load reads "test_options.js" instead of [path].
         */
        var LOAD_TEST_FILE = false
    }
}
