package yo.lib.mp.model.options

import core.ThreadUtil
import kotlin.reflect.KProperty
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel

/**
 * Options node contains methods to read from json (deserialize) and write to json (serialize)
 */
open class OptionsNode(val name: String) {
    /**
     * While true, invalidate() does nothing, so values assigned from json do not mark options as
     * changed.
     */
    private var isReading = false
    private val children = ArrayList<OptionsNode>()

    fun addChild(child: OptionsNode) {
        children.add(child)
    }

    /**
     * Marks options as changed
     */
    fun invalidate() {
        if (isReading) {
            // skip invalidation when we read from json into options
            return
        }
        YoModel.options.invalidate()
    }

    /**
     * Invalidates options when value is different
     */
    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        // Assigning an equal value leaves options unchanged, so repeated identical sets cause no
        // save.
        if (newValue != oldValue) {
            invalidate()
        }
    }

    /**
     * Reads data of this node from the json, then lets every child read its own sub-object
     */
    fun readJson(json: JsonObject?) {
        // The flag covers only this node's own doReadJson. It is cleared before the children run,
        // and each child sets its own.
        isReading = true
        doReadJson(json)
        isReading = false

        children.forEach {
            // The child receives null when json is null or lacks its sub-object. Its doReadJson
            // then falls back to defaults.
            val childJson = JsonUtil.getJsonObject(json, it.name)
            it.readJson(childJson)
        }
    }

    /**
     * Writes data from current options node into json. Writes also children options
     */
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        // Writing must happen on the thread accepted by the thread controller.
        ThreadUtil.getThreadController().checkThread()
        doWriteJson(parent)
        children.forEach {
            // Each child writes into its own map. Children that write nothing are left out of the
            // parent, so no empty objects appear.
            val childJson: MutableMap<String, JsonElement> = LinkedHashMap()
            it.writeJson(childJson)
            if (childJson.isNotEmpty()) {
                JsonUtil.setJsonObject(parent, it.name, JsonObject(childJson))
            }
        }
    }

    /**
     * Reads data from json node. Child class should override it to implement its own read
     */
    protected open fun doReadJson(json: JsonObject?) {
        // do nothing by default. Override in subclasses
    }

    /**
     * Write data from from current options node into json node. Child class should override it to write its own data.
     */
    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        // do nothing by default. Override in subclasses
    }
}
