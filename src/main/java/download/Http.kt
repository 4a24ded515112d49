/*
 * Networking helpers: one lazily made OkHttp client that all callers share, a volatile lock flag,
 * an offline check through the connectivity service, and a request tracker that only logs.
 */
package download

import android.content.Context
import android.net.ConnectivityManager
import core.AndroidContextHolder
import core.Logger
import okhttp3.OkHttpClient

/** The app's one HTTP client. */
object HttpClientProvider {
    private val client by lazy { OkHttpClient() }

    fun get(): OkHttpClient = client
}

/** While locked, downloads fail without touching the network. */
object InternetLock {
    @Volatile
    var locked = false

    fun isLocked() = locked
}

object NetworkStatus {
    @Suppress("DEPRECATION")
    fun isOffline(): Boolean {
        val manager = AndroidContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network counts as offline, and so does one that is not connected.
        return manager.activeNetworkInfo?.isConnected != true
    }
}

object RequestTracker {
    fun track(url: String, constructionStack: String, name: String?, manual: Boolean) =
        Logger.d("RequestTracker", "url=$url, name=$name, manual=$manual")
}
