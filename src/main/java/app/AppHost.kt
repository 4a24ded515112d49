package app

import android.app.Application
import core.AndroidContextHolder

/**
 * The application class that AndroidManifest.xml names.
 */
class AppHost : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        AndroidContextHolder.setContext(this)
    }

    companion object {
        lateinit var instance: AppHost
    }
}
