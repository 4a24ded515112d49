// Stand-in for the landscape renderer's controller: its thread (the main thread), its stage with
// the viewport and the ui theme, the sky cutout screen, and open(), whose task reads the landscape
// on a later pass of the thread and shows it in the viewport on the pass after that.
package stage

import core.ThreadController
import landscape.LandscapeContext
import photolandscape.PhotoLandscape
import photolandscape.PhotoLandscapeView
import rs.lib.mp.task.Task
import sky.SkyCutout
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeController(viewport: LandscapeViewport) {
    private val stage = Stage(viewport)
    private val skyCutout = SkyCutout()
    private var openTask: Task? = null

    fun thread() = ThreadController

    fun stage() = stage

    fun skyCutout() = skyCutout

    fun openTask() = openTask

    fun open(landscapeId: String) {
        val task = Task()
        openTask = task
        task.start()
        ThreadController.post {
            val info = LandscapeInfoCollection.get(landscapeId)
            info.setReloadPending(false)
            ThreadController.post {
                val orientation = if (viewport().height > viewport().width) 0 else 1
                viewport().landscape = PhotoLandscape(LandscapeContext(info), PhotoLandscapeView(landscapeId), orientation)
                task.done()
            }
        }
    }

    private fun viewport() = stage.viewport()
}

class Stage(private val viewport: LandscapeViewport) {
    private val uiManager = UiManager()

    fun viewport() = viewport

    fun uiManager() = uiManager
}

class UiManager {
    private val theme = Theme()

    fun theme() = theme
}

class Theme {
    private val buttonStyle: ButtonStyle? = ButtonStyle("button")

    fun buttonStyle() = buttonStyle
}

class ButtonStyle(private val skin: String) {
    fun skin() = skin
}
