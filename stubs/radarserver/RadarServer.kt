// Stand-in for the Rallelix radar tile server, which these machines cannot reach: on localhost it
// issues random tokens with an expiry for one known login and draws each tile (a PNG) from its request.
package radarserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.UUID
import javax.imageio.ImageIO

class RadarServer(
    private val login: String = "demo",
    private val password: String = "demo",
    private val expiresIn: Int = 3600,
    port: Int = 0,
) {
    private val tokens = HashMap<String, Long>() // token to expiry millis
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val baseUrl get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/auth") { it.use(::auth) }
        server.createContext("/tile/") { it.use(::tile) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun params(s: String?) = s.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2).map { p -> URLDecoder.decode(p, "UTF-8") }
        k to v
    }

    private fun auth(ex: HttpExchange) {
        val p = params(ex.requestBody.readBytes().decodeToString())
        if (ex.requestMethod != "POST" || p["login"] != login || p["password"] != password) {
            return send(ex, 401, "Invalid login".toByteArray())
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = System.currentTimeMillis() + expiresIn * 1000L
        val json = """{"access_token":"$token","token_type":"Bearer","expires_in":$expiresIn}"""
        send(ex, 200, json.toByteArray(), "application/json")
    }

    private fun tile(ex: HttpExchange) {
        val expiry = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        if (expiry == null || expiry <= System.currentTimeMillis()) return send(ex, 401, "Invalid token".toByteArray())
        val q = params(ex.requestURI.rawQuery)
        val time = try {
            OffsetDateTime.parse(q["time"])
        } catch (e: Exception) {
            return send(ex, 400, "Invalid date format".toByteArray())
        }
        val zxy = ex.requestURI.path.removePrefix("/tile/").split('/').mapNotNull { it.toIntOrNull() }
        val id = q["id"]?.toIntOrNull()
        if (zxy.size != 3 || zxy[1] !in 1..1024 || zxy[2] !in 1..1024 || id == null) {
            return send(ex, 400, "Invalid tile".toByteArray())
        }
        val (scale, w, h) = zxy
        // Each pixel is built only from the request, with no weather data, as a real radar server
        // would use: alpha is the id clamped to 0..255, red and green grow with x and y across the
        // tile, and blue is scale × 16 plus the minutes of the day, kept to 8 bits. For example,
        // scale 2 at 10:30 gives 32 + 600 + 30 = 662, and 662 and 255 = 150.
        val echo = (scale * 16 + time.hour * 60 + time.minute) and 255
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until h) for (x in 0 until w) {
            image.setRGB(x, y, (id.coerceIn(0, 255) shl 24) or (x * 255 / w shl 16) or (y * 255 / h shl 8) or echo)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        send(ex, 200, out.toByteArray(), "image/png")
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "text/plain") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

/** Starts the server; args: [port] (a free one when left out). */
fun main(args: Array<String>) {
    val server = RadarServer(port = args.getOrNull(0)?.toInt() ?: 0).start()
    println("Radar server at ${server.baseUrl}")
}
