package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Size

/**
 * The manifest of a landscape, saved as its landscape.ywlj. Once sealed it changes only inside
 * modifySealed: a setter called outside it throws.
 */
class LandscapeManifest {
    private var sealed = false

    val defaultView = LandscapeViewManifest(this)

    // By screen orientation index.
    private val orientations = sortedMapOf<Int, OrientationInfo>()

    fun seal() {
        sealed = true
    }

    fun modifySealed(block: () -> Unit) {
        val wasSealed = sealed
        sealed = false
        try {
            block()
        } finally {
            sealed = wasSealed
        }
    }

    internal fun checkNotSealed() = check(!sealed) { "The manifest is sealed: change it in modifySealed" }

    fun getOrientationInfo(orientation: Int) = orientations[orientation]

    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        checkNotSealed()
        orientations[orientation] = info
    }

    fun serializeToString(): String {
        val json = LinkedHashMap<String, JsonElement>()
        defaultView.write(JsonUtil.getOrCreateMap(json, "defaultView"))
        if (orientations.isNotEmpty()) {
            val map = JsonUtil.getOrCreateMap(json, "orientations")
            orientations.forEach { (i, info) -> info.write(JsonUtil.getOrCreateMap(map, "$i")) }
        }
        return JsonObject(json).toString()
    }

    /**
     * How the landscape is shown in one screen orientation: its size and the pivot it is placed by.
     */
    class OrientationInfo {
        private var undisclosedSize: Size? = null
        private var pivot: Point? = null

        fun setUndisclosedSize(size: Size) {
            undisclosedSize = size
        }

        fun setPivot(point: Point) {
            pivot = point
        }

        internal fun write(json: MutableMap<String, JsonElement>) {
            undisclosedSize?.let {
                val map = JsonUtil.getOrCreateMap(json, "undisclosedSize")
                JsonUtil.setFloat(map, "width", it.width)
                JsonUtil.setFloat(map, "height", it.height)
            }
            pivot?.let {
                val map = JsonUtil.getOrCreateMap(json, "pivot")
                JsonUtil.setFloat(map, "x", it.x)
                JsonUtil.setFloat(map, "y", it.y)
            }
        }
    }
}

/**
 * The default view's part of the manifest, sealed with it. A horizon level of -1 means none.
 */
class LandscapeViewManifest(private val landscape: LandscapeManifest) {
    private var level = -1
    private var wasSkyAutoMasked = false

    val horizonLevel get() = level

    fun setHorizonLevel(value: Int) {
        landscape.checkNotSealed()
        level = value
    }

    fun setWasSkyAutoMasked(value: Boolean) {
        landscape.checkNotSealed()
        wasSkyAutoMasked = value
    }

    fun modifySealed(block: () -> Unit) = landscape.modifySealed(block)

    internal fun write(json: MutableMap<String, JsonElement>) {
        JsonUtil.setInt(json, "horizonLevel", level)
        JsonUtil.setBooleanWithDefault(json, "wasSkyAutoMasked", wasSkyAutoMasked, false)
    }
}
