package core

/**
 * The app's one logger; the tagged calls are for the code that names its source.
 */
object Logger {
    fun log(message: String) = print("I", null, message)

    fun debug(message: String) = print("D", null, message)

    fun warning(message: String) = print("W", null, message)

    fun error(message: String) = print("E", null, message)

    fun i(tag: String, message: String) = print("I", tag, message)

    fun d(tag: String, message: String) = print("D", tag, message)

    fun e(tag: String, message: String) = print("E", tag, message)

    private fun print(level: String, tag: String?, message: String) {
        println(if (tag == null) "$level: $message" else "$level/$tag: $message")
    }
}
