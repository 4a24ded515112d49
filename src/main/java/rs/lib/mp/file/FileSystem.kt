package rs.lib.mp.file

import core.AndroidContextHolder
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.File
import java.io.IOException

/**
 * Files under the app's landscape folder, [root] (by default "landscape" in the app's files
 * folder); relative paths resolve against it.
 */
object FileSystem {
    var root: File? = null

    fun file(path: String) = File(root ?: File(AndroidContextHolder.getContext().filesDir, "landscape"), path)

    fun writeBytes(path: String, bytes: ByteArray) {
        file(path).also { it.parentFile?.mkdirs() }.writeBytes(bytes)
    }

    /**
     * The task writes [text] when started; a failed write is its error.
     */
    fun writeTextTask(path: String, text: String): Task = object : Task() {
        override fun doStart() {
            try {
                writeBytes(path, text.toByteArray())
            } catch (e: IOException) {
                errorFinish(RsError("writeError", e.message, path, e))
                return
            }
            done()
        }
    }
}
