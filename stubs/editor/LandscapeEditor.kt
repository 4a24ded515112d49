// Stand-in for the landscape editor: where its data comes from, whether its reset is suppressed,
// and its gesture controller, whose pan and transform (pinch) a person's fingers start and end.
package editor

import rs.lib.mp.event.Signal

class LandscapeEditor {
    private val gestureController = GestureController()
    private var resetSuppressed = false
    private var dataSource: String? = null

    fun gestureController() = gestureController

    fun setResetSuppressed(value: Boolean) {
        resetSuppressed = value
    }

    fun setDataSource(source: String) {
        dataSource = source
    }
}

class GestureController {
    val panStateChangeSignal = Signal<Any?>()
    val transformingChangeSignal = Signal<Any?>()
    private var enabled = false
    private var panning = false
    private var transforming = false

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isEnabled() = enabled

    fun isPanning() = panning

    fun isTransforming() = transforming

    /**
     * A pan starts or ends; ignored while gestures are off.
     */
    fun pan(active: Boolean) {
        if (!enabled) return
        panning = active
        panStateChangeSignal.dispatch(null)
    }

    fun transform(active: Boolean) {
        if (!enabled) return
        transforming = active
        transformingChangeSignal.dispatch(null)
    }
}
