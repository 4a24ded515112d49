package i18n

/**
 * Answers from the loaded bundle; a text the bundle lacks stays as it is.
 */
object Translator {
    private var bundle: Map<String, String> = emptyMap()

    fun setBundle(texts: Map<String, String>) {
        bundle = texts
    }

    fun translate(text: String): String = bundle[text] ?: text
}
