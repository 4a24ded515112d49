/*
 * Holds the app's supported locales and applies one of them. A locale is chosen with findLocale,
 * and applyLocale then loads its string bundle from a raw resource. After that it updates the
 * language code and translations, and it posts the unit system and time format to the main thread.
 * LocaleInfo also resolves the display titles of shots, using localized names first.
 */
package locale

import app.AppHost
import core.AndroidContextHolder
import core.ErrorHandler
import core.Platform
import i18n.LanguageManager
import i18n.Translations
import time.TimeFormat
import time.TimeSettings
import units.UnitManager

object LocaleRegistry {
    /**
     * One supported locale. Its alias, when set, takes the place of languageCode for bundle lookup
     * and matching.
     */
    class LocaleInfo {

        companion object {
            /**
             * Default shot titles keyed by shot id, used when a locale has no localized name.
             */
            private val cityNames = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "3" to "New York",
                "4" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "7" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean",
            )
        }


        @JvmField
        var languageCode: String? = null
        @JvmField
        var alias: String? = null
        @JvmField
        var units: String? = null
        val localizedNames: MutableMap<String, String> = mutableMapOf()
        val localizedIds: MutableMap<String, String> = mutableMapOf()


        /**
         * Throws IllegalStateException when the id is in neither map.
         */
        fun getShotTitle(shotId: String): String {
            return checkNotNull(localizedNames[shotId] ?: cityNames[shotId])
        }
    }

    /**
     * Built on first access. The list is never empty, because findLocale falls back to its first
     * element.
     */
    val locales: ArrayList<LocaleInfo> by lazy { createLocales() }

    /**
     * The list holds a single Russian entry, so every lookup that finds no match falls back to it.
     */
    private fun createLocales(): ArrayList<LocaleInfo> {
        return ArrayList<LocaleInfo>().also {
            it.add(LocaleInfo().apply {
                languageCode = "ru"
                localizedNames["1"] = "Екатеринбург"
                localizedNames["3"] = "Нью-Йорк"
                localizedNames["4"] = "Бали"
                localizedNames["5"] = "Токио"
                localizedNames["6"] = "Прага"
                localizedNames["7"] = "Мансфилд"
                localizedNames["8"] = "Инсбрук"
                localizedNames["9"] = "Москва"
                localizedIds["9"] = "2532"
                localizedNames["10"] = "Будапешт"
                localizedNames["11"] = "Екатеринбург"
                localizedNames["12"] = "Екатеринбург"
                units = "russia"
            })
        }
    }

    @JvmStatic
    fun applyLocale(localeInfo: LocaleInfo) {
        // The alias is preferred. The call throws if both alias and languageCode are null.
        val applicableLocaleCode = checkNotNull(localeInfo.alias ?: localeInfo.languageCode)
        val context = AndroidContextHolder.getContext()
        val bundleMap = LocaleBundles.getResourceMap()
        val bundleResId = bundleMap[applicableLocaleCode]
        // With no bundle for the code, the error is reported and the current language, units and
        // time format stay unchanged.
        if (bundleResId == null) {
            ErrorHandler.reportError("locale not found, $applicableLocaleCode")
            return
        }
        val stream = context.resources.openRawResource(bundleResId)
        val localizationManager = AppHost.instance.localizationManager
        localizationManager.loadBundle(stream, applicableLocaleCode)
        LanguageManager.setLanguageCode(applicableLocaleCode)
        Translations.refresh()

        // Locales that leave units unset get the metric system.
        val units = localeInfo.units ?: "metric"

        // Units and time format change later on the main thread, not before applyLocale returns.
        Platform.getMainThreadController().post {
            UnitManager.setUnitSystem(units)
            var timeFormat = TimeFormat.parse("H:mm:ss")
            // Only the exact code "en_us" gets a 12-hour clock; every other locale gets a 24-hour
            // clock.
            if (localeInfo.languageCode == "en_us") {
                timeFormat = TimeFormat.parse("h:mm:ss")
            }
            TimeSettings.setTimeFormat(checkNotNull(timeFormat))
        }
    }

    /**
     * An exact match on the normalized code wins at once. Otherwise the last entry whose alias or
     * code equals the applicable code is used, and failing that the first entry. For example,
     * "EN-us" becomes "en_us". getApplicableCode receives the raw string, not the normalized one.
     */
    fun findLocale(locale: String): LocaleInfo {
        val normalizedLocale = locale.replace("-", "_").lowercase()
        val applicableLocaleCode = LanguageManager.getApplicableCode(locale)
        var localeInfo: LocaleInfo? = null
        locales.forEach {
            if (it.languageCode == normalizedLocale) return it
            else {
                val code = it.alias ?: it.languageCode
                if (code == applicableLocaleCode) {
                    localeInfo = it
                }
            }
        }
        return localeInfo ?: locales[0]
    }
}
