package unnamed

import java.io.FileOutputStream

/** Checks of the download worker's output and error texts. */
object FileUtils {
    /** True while the stream's descriptor is open. */
    fun isUsable(out: FileOutputStream): Boolean = out.fd.valid()

    fun isEmptyMessage(message: String): Boolean = message.isEmpty()
}
