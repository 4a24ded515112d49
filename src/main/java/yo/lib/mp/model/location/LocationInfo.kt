package yo.lib.mp.model.location

import core.ThreadController
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.json.RsJson

/**
 * The "server" object of a location's json, as the server sent it. A district names its city
 * in "city_id".
 */
class ServerLocationInfo(json: JsonObject) {
    val id = JsonUtil.getString(json, "id")
    val cityId = JsonUtil.getString(json, "city_id")
    val isDistrict get() = cityId != null
}

/**
 * A location, read from its json: {"server": {"id": ..., ...}, ...}.
 */
class LocationInfo(serverInfo: ServerLocationInfo?) {
    var serverInfo = serverInfo ?: ServerLocationInfo(JsonObject(emptyMap()))
        private set
    val id get() = serverInfo.id

    private var threadController: ThreadController? = null

    /**
     * The city of a district; once the info has a thread controller, set only on its thread.
     */
    var cityInfo: LocationInfo? = null
        set(value) {
            threadController?.assertThread()
            field = value
        }

    fun setThreadController(controller: ThreadController) {
        threadController = controller
    }

    /**
     * False when the json has no "server" object with an "id".
     */
    fun readJson(json: JsonObject): Boolean {
        val server = ServerLocationInfo(JsonUtil.getJsonObject(json, "server") ?: return false)
        if (server.id == null) return false
        serverInfo = server
        return true
    }

    fun copy() = LocationInfo(serverInfo).also { it.cityInfo = cityInfo }

    companion object {
        /**
         * Throws when the text is not a location's json.
         */
        fun parseJsonString(text: String) = LocationInfo(null).also {
            check(it.readJson(RsJson.text(text).jsonObject)) { "Not a location json: $text" }
        }
    }
}
