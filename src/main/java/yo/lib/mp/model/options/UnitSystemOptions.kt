/*
 * Persists the selected unit system, and the settings of the custom one, in the "unitSystem" JSON
 * node. Reading resolves the id and posts its selection to the thread controller; writing saves
 * the id of UnitManager's current system.
 */
package yo.lib.mp.model.options

import core.Logger
import core.ThreadUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import units.UnitManager

object UnitSystemOptions : OptionsNode("unitSystem") {
    override fun doReadJson(json: JsonObject?) {
        // read options.unitSystem node
        var id = JsonUtil.getString(json, "selected") ?: UnitManager.getDefaultId()
        var unitSystem = UnitManager.findUnitSystem(id)
        // An id that UnitManager does not know is logged and replaced by "us"; checkNotNull throws
        // if even that one is missing.
        if (unitSystem == null) {
            Logger.log("Unexpected unit system, id=$id")
            id = "us"
            unitSystem = checkNotNull(UnitManager.findUnitSystem(id))
        }
        if (id == "custom" && json != null) {
            val customJson = JsonUtil.getJsonObject(json, "customUnitSystem")
            if (customJson == null) {
                Logger.log("customUnitSystem node missing")
            } else {
                unitSystem.readJson(customJson)
                unitSystem.update()
            }
        }
        // Inside the posted block, select runs before the listener is added, so the selection
        // taken from JSON does not itself invalidate the options.
        ThreadUtil.getThreadController().post {
            UnitManager.select(id)
            UnitManager.onChange.addListener(onUnitManagerChange)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitManager.getCurrentUnitSystem()
        val value = unitSystem.getId()
        JsonUtil.setString(parent, "selected", value)
        if (value == "custom") {
            val node = LinkedHashMap<String, JsonElement>()
            parent["customUnitSystem"] = JsonObject(node)
            unitSystem.writeJson(node)
        }
    }

    private val onUnitManagerChange = object : EventListener<Event>() {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }
}
