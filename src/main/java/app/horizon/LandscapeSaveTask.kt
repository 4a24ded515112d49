/*
 * Composite task that saves a landscape under its id folder. doInit serializes the manifest at
 * that moment and adds a child task that writes it as text to landscape.ywlj. When photo or mask
 * are set, their bytes are written directly to photo.jpg or mask.png during doInit, so both must
 * be assigned before start().
 */
package app.horizon

import image.ImageData
import rs.lib.mp.file.FileSystem
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeSaveTask(val landscapeId: String) : CompositeTask() {

    var photo: ImageData? = null

    var mask: ImageData? = null

    override fun doInit() {
        val manifest = LandscapeInfoCollection.get(landscapeId).manifest
        val manifestJson = manifest.serializeToString()

        val saveManifestTask = FileSystem.writeTextTask(
            landscapeId + "/landscape.ywlj",
            manifestJson
        )

        add(saveManifestTask)

        this.photo?.let {
            FileSystem.writeBytes(
                landscapeId + "/photo.jpg",
                it.bytes()
            )

            add(null)
        }

        this.mask?.let {
            FileSystem.writeBytes(
                landscapeId + "/mask.png",
                it.bytes()
            )

            add(null)
        }
    }
}
