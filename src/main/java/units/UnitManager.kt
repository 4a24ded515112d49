package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

/**
 * A unit system: the unit id chosen for each quantity.
 */
class UnitSystem(private val id: String, val units: MutableMap<String, String>) {
    fun getId() = id

    /**
     * Replaces the choices by the quantity -> unit id pairs of [json].
     */
    fun readJson(json: JsonObject) {
        units.clear()
        json.keys.forEach { quantity -> JsonUtil.findString(json, quantity)?.let { units[quantity] = it } }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) = units.forEach { (quantity, unit) ->
        JsonUtil.setString(parent, quantity, unit)
    }

    /**
     * Gives each quantity that has no unit here the unit of the default system.
     */
    fun update() = UnitManager.findUnitSystem(UnitManager.getDefaultId())!!.units.forEach { (quantity, unit) ->
        units.getOrPut(quantity) { unit }
    }
}

object UnitManager {
    private val quantities = listOf("temperature", "wind", "pressure", "distance", "rain")
    private val systems = listOf(
        system("us", "f", "mph", "inHg", "mile", "in"),
        system("metric", "c", "mps", "hPa", "km", "mm"),
        system("russia", "c", "mps", "mmHg", "km", "mm"),
        system("custom", "c", "mps", "hPa", "km", "mm"),
    )
    private var current = findUnitSystem(getDefaultId())!!

    /**
     * Dispatched when another unit system is selected.
     */
    val onChange = Signal<Event>()

    private fun system(id: String, vararg units: String) =
        UnitSystem(id, quantities.zip(units).toMap(LinkedHashMap()))

    fun getDefaultId() = "metric"

    fun findUnitSystem(id: String) = systems.firstOrNull { it.getId() == id }

    fun getCurrentUnitSystem() = current

    fun select(id: String) {
        val system = checkNotNull(findUnitSystem(id)) { "Unknown unit system, id=$id" }
        if (system == current) return
        current = system
        onChange.dispatch(Event("change"))
    }

    fun setUnitSystem(id: String) = select(id)
}
