package download

import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.Task

/**
 * Loads [url] into a file under [destinationPath]; [resultFile] is the file written.
 */
open class UrlFileTask(val url: String, val destinationPath: String) : Task() {
    var resultFile: LocalFile? = null
}
