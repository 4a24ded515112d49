/*
 * A base event with an optional type string, and a typed listener.
 */
package rs.lib.mp.event

open class Event(val type: String? = null)

abstract class EventListener<T> {
    abstract fun onEvent(value: T)
}
