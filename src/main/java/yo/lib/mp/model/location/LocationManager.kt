package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil

/**
 * The app's locations: the repository state and LocationInfoCollection. [apply] tells
 * [onChange]'s listeners that they changed.
 */
class LocationManager {
    val repository = LocationRepository()
    val onChange = Signal<LocationManager>()

    fun apply() {
        onChange.dispatch(this)
    }
}

/**
 * The stored state of the locations: the home and the selected location ids, and whether this
 * is the app's first launch (no stored locations).
 */
class LocationRepository {
    var isFirstLaunch = false
        private set
    var homeId: String? = null
    var selectedId: String? = null

    fun setFirstLaunch(value: Boolean) {
        isFirstLaunch = value
    }

    fun readJson(json: JsonObject) {
        homeId = JsonUtil.getString(json, "homeId")
        selectedId = JsonUtil.getString(json, "selectedId")
    }
}
