/*
 * The login data is valid while fewer whole seconds than expiresIn have passed since timestamp;
 * for example, 3599 s against 3600 still counts.
 */
package yo.lib.mp.model.radar

import core.Platform

class RadarModel {
    var authenticationData: AuthenticationData? = null

    fun isAuthenticationDatValid(): Boolean {
        val data = authenticationData ?: return false
        return (Platform.getTimeMillis() - data.timestamp) / 1000 < data.expiresIn
    }
}
