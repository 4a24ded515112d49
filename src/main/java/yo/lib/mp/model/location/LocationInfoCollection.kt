/*
 * Keeps LocationInfos in insertion order, keyed by id. put throws IllegalStateException when the
 * info's id is null.
 */
package yo.lib.mp.model.location

/**
 * The app's LocationInfos by id.
 */
object LocationInfoCollection {
    val infos = LinkedHashMap<String, LocationInfo>()

    fun getOrNull(id: String?): LocationInfo? = infos[id]

    fun put(info: LocationInfo) {
        infos[checkNotNull(info.id)] = info
    }
}
