/*
 * Retrofit calls: a form-encoded POST of login and password to auth, and a GET of one tile by its
 * z, x and y path segments, with time and id queries and an Authorization header.
 */
package rallelix

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RallelixWebService {
    @FormUrlEncoded
    @POST("auth")
    fun authenticate(@Field("login") login: String, @Field("password") password: String): Call<ResponseBody>

    @GET("tile/{z}/{x}/{y}")
    fun getTile(
        @Path("z") z: Int,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Query("time") time: String,
        @Query("id") id: Int,
        @Header("Authorization") authHeader: String,
    ): Call<ResponseBody>
}
