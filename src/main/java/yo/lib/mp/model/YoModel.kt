package yo.lib.mp.model

import android.content.Context
import core.AndroidContextHolder
import yo.lib.mp.model.options.Options

object YoModel {
    val options = Options()
    val settings = Settings()

    /**
     * Values kept across restarts, in the app's shared preferences.
     */
    class Settings {
        private val preferences
            get() = AndroidContextHolder.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

        fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)

        fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    }
}
