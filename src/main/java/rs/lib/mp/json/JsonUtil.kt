package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Reads values out of json trees (a missing key or a value of another type gives the default)
 * and writes them into mutable maps; a null value removes the key.
 */
object JsonUtil {
    fun findElement(json: JsonElement?, key: String): JsonElement? = (json as? JsonObject)?.get(key)

    private fun findPrimitive(json: JsonElement?, key: String) = findElement(json, key) as? JsonPrimitive

    fun findString(json: JsonElement?, key: String): String? = findPrimitive(json, key)?.contentOrNull

    fun getString(json: JsonElement?, key: String): String? = findString(json, key)

    fun getInt(json: JsonElement?, key: String, default: Int): Int = findPrimitive(json, key)?.intOrNull ?: default

    fun getFloat(json: JsonElement?, key: String, default: Float): Float =
        findPrimitive(json, key)?.floatOrNull ?: default

    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean =
        findPrimitive(json, key)?.booleanOrNull ?: default

    fun getJsonObject(json: JsonElement?, key: String): JsonObject? = findElement(json, key) as? JsonObject

    fun has(json: JsonElement?, key: String): Boolean = (json as? JsonObject)?.containsKey(key) == true

    /**
     * The returned map is the content of the object stored under [key], so what is put into it
     * shows in [parent].
     */
    fun getOrCreateMap(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val map = LinkedHashMap<String, JsonElement>()
        (parent[key] as? JsonObject)?.let { map.putAll(it) }
        parent[key] = JsonObject(map)
        return map
    }

    private fun set(parent: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value == null) parent.remove(key) else parent[key] = value
    }

    fun setString(parent: MutableMap<String, JsonElement>, key: String, value: String?) =
        set(parent, key, value?.let { JsonPrimitive(it) })

    fun setInt(parent: MutableMap<String, JsonElement>, key: String, value: Int) = set(parent, key, JsonPrimitive(value))

    fun setFloat(parent: MutableMap<String, JsonElement>, key: String, value: Float) =
        set(parent, key, JsonPrimitive(value))

    fun setBoolean(parent: MutableMap<String, JsonElement>, key: String, value: Boolean) =
        set(parent, key, JsonPrimitive(value))

    /**
     * A value equal to its default is left out of the json.
     */
    fun setBooleanWithDefault(parent: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) =
        set(parent, key, if (value == default) null else JsonPrimitive(value))

    fun setJsonObject(parent: MutableMap<String, JsonElement>, key: String, value: JsonObject?) = set(parent, key, value)

    fun parseElement(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Null when the text is not a json object.
     */
    fun parse(text: String): JsonObject? = try {
        parseElement(text) as? JsonObject
    } catch (e: Exception) {
        null
    }

    fun toJsonString(json: JsonElement?): String? = json?.toString()
}
