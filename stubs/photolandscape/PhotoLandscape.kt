// Stand-in for the renderer's photo landscape. Its view's photo load task reads the landscape's
// mask (which has the photo's size) from the landscape folder on a later pass of the main thread,
// and is null once finished.
package photolandscape

import core.ThreadController
import image.ImageData
import landscape.Landscape
import landscape.LandscapeContext
import landscape.LandscapeView
import rs.lib.mp.file.FileSystem
import rs.lib.mp.task.Task

class PhotoLandscape(context: LandscapeContext, private val view: PhotoLandscapeView, orientation: Int) :
    Landscape(context, view, orientation) {
    fun content() = Content()

    inner class Content {
        fun view() = view
    }
}

class PhotoLandscapeView(landscapeId: String) : LandscapeView() {
    private var photoLoadTask: Task? = Task()
    private var mask: ImageData? = null

    init {
        val task = photoLoadTask!!
        task.start()
        ThreadController.post {
            mask = FileSystem.file("$landscapeId/mask.png").takeIf { it.exists() }?.let { ImageData(it.readBytes()) }
            photoLoadTask = null
            task.done()
        }
    }

    fun photoLoadTask() = photoLoadTask

    fun mask() = mask

    override fun landscapeWidth() = (mask?.width() ?: 0).toFloat()

    override fun landscapeHeight() = (mask?.height() ?: 0).toFloat()
}
