/*
 * Global model objects, made on first access. Settings fetches the preferences on every call, and
 * getContext throws until the context is set.
 */
package yo.lib.mp.model

import android.content.Context
import core.AndroidContextHolder
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.radar.RadarModel

object YoModel {
    val options = Options()
    val settings = Settings()
    val radar = RadarModel()
    val locationManager = LocationManager()

    /**
     * Values kept across restarts, in the app's shared preferences.
     */
    class Settings {
        private val preferences
            get() = AndroidContextHolder.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)

        // apply writes to disk in the background, while the new value can be read back at once.
        fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    }
}
