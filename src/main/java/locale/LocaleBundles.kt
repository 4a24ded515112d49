package locale

import app.weather.R

object LocaleBundles {
    /**
     * Locale code -> raw resource of its translation bundle.
     */
    fun getResourceMap(): Map<String, Int> = mapOf("ru" to R.raw.bundle_ru)
}
