package app

import android.app.Application
import core.AndroidContextHolder
import i18n.LocalizationManager

/**
 * The application class that AndroidManifest.xml names.
 */
class AppHost : Application() {
    val localizationManager = LocalizationManager()

    override fun onCreate() {
        super.onCreate()
        instance = this
        AndroidContextHolder.setContext(this)
    }

    companion object {
        lateinit var instance: AppHost
    }
}
