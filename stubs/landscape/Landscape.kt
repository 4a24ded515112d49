// Stand-in for the landscape renderer: a landscape shown with its context (its info), its view
// and the screen orientation (0 portrait, 1 landscape).
package landscape

import yo.lib.mp.model.landscape.LandscapeInfo

open class Landscape(private val context: LandscapeContext, private val view: LandscapeView, private val orientation: Int) {
    fun context() = context

    fun landscapeView() = view

    fun orientation() = orientation
}

class LandscapeContext(private val info: LandscapeInfo) {
    fun getMainInfo() = info
}

/**
 * Draws the landscape unscaled.
 */
abstract class LandscapeView {
    fun scale() = 1f

    abstract fun landscapeWidth(): Float

    abstract fun landscapeHeight(): Float
}
