package unnamed

import java.io.File

/**
 * Next and previous over the media files of an explorer folder, in list order from the current
 * file; folders and other files are skipped.
 */
class ExplorerPlaylistNavigator(private val files: List<File>, private var current: File) : WebVideo.PlaylistNavigator {

    private fun neighbour(step: Int): File? {
        var i = files.indexOf(current) + step
        while (i in files.indices && !(files[i].isFile && ExplorerListAdapter.isMediaFile(files[i]))) i += step
        return files.getOrNull(i)
    }

    override suspend fun hasNext(): Boolean = neighbour(1) != null

    override suspend fun hasPrevious(): Boolean = neighbour(-1) != null

    override suspend fun next(playFromBeginning: Boolean): WebVideo = move(1)

    override suspend fun previous(): WebVideo = move(-1)

    private fun move(step: Int): WebVideo {
        current = neighbour(step) ?: throw NoSuchElementException()
        return ExplorerListAdapter.buildWebVideo(files, current, this)
    }
}
