package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

class AuthenticationData(val accessToken: String, val expiresIn: Int) {
    // Local time of the login in millis, set by the caller.
    var timestamp = 0L
    var authHeaderValue: String? = null

    companion object {
        fun parseJson(json: JsonObject): AuthenticationData? {
            val token = JsonUtil.getString(json, "access_token") ?: return null
            return AuthenticationData(token, JsonUtil.getInt(json, "expires_in", 0))
        }
    }
}
