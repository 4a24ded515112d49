package i18n

import app.AppHost
import java.io.InputStream
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * Holds the loaded translation bundles, a json object of text -> translation each.
 */
class LocalizationManager {
    private val bundles = HashMap<String, Map<String, String>>()

    fun loadBundle(stream: InputStream, code: String) {
        val json = checkNotNull(JsonUtil.parse(stream.use { it.readBytes().decodeToString() })) { "bundle $code" }
        bundles[code] = json.mapValues { (it.value as JsonPrimitive).content }
    }

    fun getBundle(code: String): Map<String, String>? = bundles[code]
}

object LanguageManager {
    var languageCode: String? = null
        private set

    /**
     * The language part of a locale code: "ru-RU" and "ru_RU" give "ru".
     */
    fun getApplicableCode(locale: String): String = locale.split('-', '_')[0].lowercase()

    fun setLanguageCode(code: String) {
        languageCode = code
    }
}

object Translations {
    /**
     * Makes [Translator] answer from the bundle of the current language.
     */
    fun refresh() {
        val code = LanguageManager.languageCode
        Translator.setBundle(code?.let { AppHost.instance.localizationManager.getBundle(it) } ?: emptyMap())
    }
}
