/*
 * Fetches radar tiles through RallelixWebClient and keeps a bearer-token session for them. getTile
 * calls ensureAuthenticated only when the shared model's authentication data is not valid. That
 * call holds the lock, reuses a cached token that has not expired, or logs in again. It then
 * stores the new data both locally and in YoModel.radar. Tile requests read the header from the
 * model.
 */
package rallelix

import analytics.Analytics
import auth.AndroidForecaAuth
import core.Debug
import core.ErrorHandler
import core.Platform
import kotlinx.serialization.SerializationException
import core.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import java.io.IOException

class RadarTileSource(private val webClient: RallelixWebClient) {
    companion object

    private var authData: AuthenticationData? = null

    /**
     * Elapsed time is computed in seconds from the stored millisecond timestamp. Example: a
     * timestamp 1,000,000 ms ago gives 1000 s, which is valid while expiresIn is above 1000.
     */
    private fun isAuthValid(): Boolean {
        val data = authData ?: return false
        val dt = (Platform.getTimeMillis() - data.timestamp.toLong()) / 1000
        return dt < data.expiresIn
    }

    @Throws(IOException::class)
    private fun refreshAuth(): Boolean {
        if (authData != null && isAuthValid()) return true

        // Cleared first, so a failed login leaves no stale token cached.
        authData = null
        val data = webClient.authenticate(checkNotNull(AndroidForecaAuth.getLogin()), checkNotNull(AndroidForecaAuth.getPassword()))
        logEvent("auth")
        val success = data != null
        Logger.i("YoRadar::RallelixWebClient", "authenticate: success=$success")

        if (data != null) {
            // The expiry clock starts from local time at receipt, not a server time.
            data.timestamp = Platform.getTimeMillis()
            data.authHeaderValue = "Bearer ${data.accessToken}"

            authData = data // authorize
            YoModel.radar.authenticationData = data
        }
        return success
    }

    private fun logEvent(s: String) {
        Analytics.logEvent("radar_rallelix", mapOf("action" to s))
    }

    fun getTile(x: Int, y: Int, z: Int, id: Int, time: String): ByteArray? {
        // A null result means no usable authentication, either before the request or from a failed
        // one.
        if (!YoModel.radar.isAuthenticationDatValid() && !ensureAuthenticated()) {
            return null
        }

        val auth = YoModel.radar.authenticationData ?: return null
        val authHeaderValue = auth.authHeaderValue ?: return null
        return try {
            val tileBytes = webClient.fetchTile(z, x, y, time, id, authHeaderValue)
            logEvent("tile")
            tileBytes
        } catch (e: Exception) {
            ErrorHandler.reportException(e)
            null
        }
    }

    /**
     * Synchronized so concurrent tile requests do not log in at the same time. In debug builds a
     * parse failure is rethrown. Otherwise it is reported and false is returned.
     */
    @Synchronized
    fun ensureAuthenticated(): Boolean {
        try {
            return refreshAuth()
        } catch (e: SerializationException) {
            if (Debug.isEnabled) {
                throw IllegalStateException(e)
            }
            ErrorHandler.reportException(e)
        } catch (e: Exception) {
            ErrorHandler.reportException(e)
        }
        return false
    }
}
