package yo.lib.mp.model.landscape

import rs.lib.mp.event.Signal

/**
 * A landscape with its manifest, which is sealed from here on. Changes are noted in a delta that
 * apply() publishes to [onChange].
 */
class LandscapeInfo(val id: String, val manifest: LandscapeManifest = LandscapeManifest()) {

    val defaultView = LandscapeViewInfo(manifest.defaultView)

    val onChange = Signal<LandscapeInfoDelta>()

    private var delta: LandscapeInfoDelta? = null

    private var reloadPending = false

    init {
        manifest.seal()
    }

    fun requestDelta() = delta ?: LandscapeInfoDelta().also { delta = it }

    fun apply() {
        val delta = delta ?: return
        this.delta = null
        onChange.dispatch(delta)
    }

    /**
     * The landscape must be read again from its files when it is next opened.
     */
    fun setReloadPending(value: Boolean) {
        reloadPending = value
    }
}

class LandscapeViewInfo(val manifest: LandscapeViewManifest)

class LandscapeInfoDelta {
    var isManifestChanged = false
        private set

    fun setManifest(value: Boolean) {
        isManifestChanged = value
    }
}
