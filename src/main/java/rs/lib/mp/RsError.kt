package rs.lib.mp

/**
 * An error that a task finishes with: [id] names its kind ("loadError", "noConnection", ...),
 * the message is the text for the user and [details] the text for the log.
 */
class RsError(val id: String, message: String?, var details: String? = null, cause: Throwable? = null) :
    Exception(message, cause) {

    constructor(id: String, cause: RsError?, message: String?) : this(id, message, null, cause)

    override fun toString(): String = "RsError(id=$id, message=$message, details=$details)"
}
