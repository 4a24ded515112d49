/*
 * Fetches radar tiles through RadarTileSource from a local RadarServer. The login is kept in the
 * global YoModel.radar.authenticationData, and each login is counted as an Analytics event with
 * action auth. reset clears the stored login, restores the default credentials and drops old
 * events before each test.
 */
package rallelix

import analytics.Analytics
import auth.AndroidForecaAuth
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import radarserver.RadarServer
import yo.lib.mp.model.YoModel
import javax.imageio.ImageIO

class RadarTileSourceTest {
    private val server = RadarServer().start()
    private val client = RallelixWebClient(server.baseUrl)
    private val source = RadarTileSource(client)

    @Before
    fun reset() {
        YoModel.radar.authenticationData = null
        AndroidForecaAuth.setCredentials("demo", "demo")
        Analytics.events.clear()
    }

    @After
    fun stop() = server.stop()

    private fun auths() = Analytics.events.count { it.second["action"] == "auth" }

    @Test
    fun tilesFetchedWithOneLogin() {
        val a = source.getTile(8, 4, 2, 50, "2024-05-01T12:00:00Z")!!
        val b = source.getTile(16, 8, 3, 90, "2024-05-01T12:10:00Z")!!
        val image = ImageIO.read(a.inputStream())
        // The first two getTile arguments come back as the image's width and height.
        assertEquals(8 to 4, image.width to image.height)
        assertEquals(16, ImageIO.read(b.inputStream()).width)
        assertEquals(1, auths())
    }

    @Test
    fun badTimeRefusedLoginExpiredTokenAndSession() {
        // An unparsable time gives an empty array, not null, yet the call still logs in, since the
        // stored login is read right after it.
        assertArrayEquals(ByteArray(0), source.getTile(8, 8, 1, 10, "yesterday"))

        val token = YoModel.radar.authenticationData!!.accessToken
        // Moving the stored timestamp back by 3600_000 makes the next tile log in again and get a
        // new token, so the count of logins rises to two.
        YoModel.radar.authenticationData!!.timestamp -= 3600_000
        assertNotNull(source.getTile(8, 8, 1, 10, "2024-05-01T12:00:00Z"))
        assertNotEquals(token, YoModel.radar.authenticationData!!.accessToken)
        assertEquals(2, auths())

        YoModel.radar.authenticationData = null
        val sessionClient = RallelixWebClient(server.baseUrl)
        val refused = RadarTileSource(sessionClient)
        AndroidForecaAuth.setCredentials("demo", "wrong")
        // With no stored login and a wrong password, getTile returns null and ensureAuthenticated
        // reports false.
        assertNull(refused.getTile(8, 8, 1, 10, "2024-05-01T12:00:00Z"))
        assertFalse(refused.ensureAuthenticated())

        // Giving the client a session with the earlier token lets it fetch without the password,
        // and the stored header then carries that token.
        sessionClient.setAuthSource(AuthSession(token, 3600))
        assertNotNull(refused.getTile(8, 8, 1, 10, "2024-05-01T12:00:00Z"))
        assertEquals("Bearer $token", YoModel.radar.authenticationData!!.authHeaderValue)
    }
}
