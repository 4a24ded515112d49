/*
 * Holds the sound volume under the "sound" JSON node and falls back to 0.5 when the key is absent.
 * Any change to the value invalidates the options, except while the node is reading JSON.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

object SoundOptions : OptionsNode("sound") {
    const val VOLUME = 0.5f
    var volume by Delegates.observable(VOLUME) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    override fun doReadJson(json: JsonObject?) {
        volume = JsonUtil.getFloat(json, "volume", VOLUME)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setFloat(parent, "volume", volume)
    }
}
