/*
 * Retrofit client for the radar service, covering login and tile download. The constructor builds
 * the service with a lenient JSON converter and the shared HTTP client. authenticate either
 * delegates to an injected AuthSession or posts the credentials and parses the body into
 * AuthenticationData. fetchTile returns tile bytes on success, an empty array on HTTP 400, and
 * null otherwise, so callers can tell a rejected request from other failures.
 */
package rallelix

import crash.CrashReporter
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import download.HttpClientProvider
import kotlinx.serialization.json.Json
import core.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.radar.AuthenticationData
import java.io.IOException
import java.nio.charset.Charset

class RallelixWebClient(baseUrl: String) {
    private val service: RallelixWebService

    init {
        // Lenient parsing with unknown keys ignored, so extra or loosely formatted response fields
        // do not fail decoding.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .client(HttpClientProvider.get())

        service = retrofit.build().create(RallelixWebService::class.java)
    }

    /**
     * Returns null instead of throwing when the bytes cannot be turned into text.
     */
    private fun decodeBody(bytes: ByteArray): String? {
        return try {
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    @Throws(IOException::class)
    private fun handleTileError(request: Request, response: Response<ResponseBody>): ByteArray {
        if (response.code() == 400) {
            val errorBytes = response.errorBody()?.bytes()
            val errorText = errorBytes?.let { decodeBody(it) }
            if (errorText != null && errorText.contains("Invalid date format")) {
                val url = request.url
                Logger.e("RallelixRetrofitWebClient", "handleTileError: url=$url, $errorText")
                CrashReporter.reportException(IllegalArgumentException(errorText))
            }
        }
        return ByteArray(0)
    }

    /**
     * When set, authenticate returns this session's result and makes no network call.
     */
    private var authSource: AuthSession? = null

    @Throws(IOException::class)
    fun authenticate(login: String, password: String): AuthenticationData? {
        authSource?.let {
            return it.authenticate()
        }
        val call = service.authenticate(login, password)
        val response = call.execute()
        Logger.d("RallelixRetrofitWebClient", "authenticate: resp code=${response.code()}")
        // A missing body, as on a non-2xx response, and JSON that cannot be parsed both give null,
        // which the caller treats as failed login.
        val body = response.body() ?: return null
        val jsonString = String(body.bytes(), Charset.forName("utf-8"))
        val json = JsonUtil.parse(jsonString) ?: return null
        return AuthenticationData.parseJson(json)
    }

    @Throws(IOException::class)
    fun fetchTile(z: Int, x: Int, y: Int, requestTimeString: String, id: Int, authHeaderValue: String): ByteArray? {
        val call = service.getTile(z, x, y, requestTimeString, id, authHeaderValue)
        Logger.d("YoRadar::RallelixWebClient", "getTile: ${call.request().url}")

        val response = call.execute()

        val infoString = "x=$x, y=$y, z=$z, id=$id  $requestTimeString"
        Logger.d("YoRadar::RallelixWebClient", "getTile: resp code=${response.code()} for $infoString")
        val body = response.body()
        if (response.isSuccessful && body != null) {
            return body.bytes()
        } else if (response.code() == 400) {
            return handleTileError(call.request(), response)
        }

        // Reached for non-400 errors and for successful responses without a body.
        Logger.d("YoRadar::RallelixWebClient", "getTile: error=${response.errorBody() ?: ""}")
        return null
    }

    /**
     * Pass null to go back to logging in over the network.
     */
    fun setAuthSource(source: AuthSession?) {
        authSource = source
    }
}
