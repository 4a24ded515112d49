package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object RsJson {
    /**
     * Null when the text is not a json object.
     */
    fun parse(text: String): JsonObject? = JsonUtil.parse(text)

    /**
     * Throws when the text is not json.
     */
    fun text(text: String): JsonElement = JsonUtil.parseElement(text)
}
