/*
 * Keeps one LandscapeInfo per id in a map. Putting an id again replaces the earlier info, and get
 * throws on an unknown id.
 */
package yo.lib.mp.model.landscape

/**
 * The landscapes the app knows, by id.
 */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    fun getOrNull(id: String) = infos[id]

    fun get(id: String) = getOrNull(id) ?: throw IllegalArgumentException("Unknown landscape: $id")
}
