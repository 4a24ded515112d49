package rallelix

import yo.lib.mp.model.radar.AuthenticationData

/**
 * A token obtained elsewhere; each authenticate() hands out fresh data for it.
 */
class AuthSession(private val accessToken: String, private val expiresIn: Int) {
    fun authenticate(): AuthenticationData? = AuthenticationData(accessToken, expiresIn)
}
