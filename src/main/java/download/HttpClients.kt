package download

import okhttp3.OkHttpClient

// Temporary for the radar branch: the downloads developer's HttpClients replaces this file at merge.
object HttpClients {
    private val client = OkHttpClient()

    fun getClient(): OkHttpClient? = client
}
