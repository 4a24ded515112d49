package app

import android.app.Application
import core.AndroidContextHolder
import i18n.LocalizationManager
import java.io.File
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationManagerLoadTask
import yo.lib.mp.model.options.OptionsLoadTask

/**
 * The application class that AndroidManifest.xml names: it loads the options and the locations
 * from the app's own storage.
 */
class AppHost : Application() {
    val localizationManager = LocalizationManager()

    override fun onCreate() {
        super.onCreate()
        instance = this
        AndroidContextHolder.setContext(this)
        YoModel.options.path = File(filesDir, "options.json").path
        MpOptionsDatabaseAccess.path = File(filesDir, "options.db").path
        OptionsLoadTask(YoModel.options).start()
        LocationManagerLoadTask(YoModel.locationManager).start()
    }

    companion object {
        lateinit var instance: AppHost
    }
}
