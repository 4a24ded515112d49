/*
 * A global switch for verbose logging, off until code sets it.
 */
package logging

object LogFlags {
    @JvmField
    var verbose = false
}
