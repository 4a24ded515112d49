// Stand-in for the renderer's viewport: its size in pixels and the landscape shown in it.
package stage

import landscape.Landscape

class LandscapeViewport(val width: Float, val height: Float) {
    var landscape: Landscape? = null

    fun landscape() = checkNotNull(landscape) { "No landscape shown" }
}
