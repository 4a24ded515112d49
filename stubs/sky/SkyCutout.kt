// Stand-in for the sky cutout screen, where a person cuts the sky out of a landscape's photo:
// open() shows it, close() hands the person's action and mask (null for none) to open's callback.
package sky

import image.ImageData

class SkyCutout {
    enum class Action { BACK, DONE }

    private var callback: ((Action, ImageData?) -> Unit)? = null

    val isOpen get() = callback != null

    fun open(landscapeId: String, photo: ImageData, mask: ImageData?, callback: (Action, ImageData?) -> Unit) {
        this.callback = callback
    }

    fun close(action: Action, mask: ImageData?) {
        val callback = checkNotNull(callback) { "Not open" }
        this.callback = null
        callback(action, mask)
    }
}
