package rs.lib.mp.event

/**
 * Calls its listeners in the order they were added. A listener is a lambda, a function reference
 * (bound references to the same member of the same object are equal, so they remove each other)
 * or an [EventListener].
 */
class Signal<T> {
    private class Entry(val listener: Any, val once: Boolean)

    private val entries = ArrayList<Entry>()

    fun add(listener: (T) -> Unit) {
        entries.add(Entry(listener, false))
    }

    fun add(listener: EventListener<T>) {
        entries.add(Entry(listener, false))
    }

    fun addListener(listener: EventListener<T>) = add(listener)

    fun once(listener: (T) -> Unit) {
        entries.add(Entry(listener, true))
    }

    fun remove(listener: (T) -> Unit) {
        entries.removeAll { it.listener == listener }
    }

    fun remove(listener: EventListener<T>) {
        entries.removeAll { it.listener == listener }
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: T) {
        for (entry in entries.toList()) {
            if (entry.once) entries.remove(entry)
            val listener = entry.listener
            if (listener is EventListener<*>) {
                (listener as EventListener<T>).onEvent(value)
            } else {
                (listener as (T) -> Unit)(value)
            }
        }
    }
}
