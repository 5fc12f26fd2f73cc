/*
 * Copies every path from the cursor's first column into a list once, then moves an index through
 * that list. Each step turns the chosen path into a WebVideo through LocalVideosAdapter.
 */
package unnamed

import android.database.Cursor

class ImagesNextPreviousHandler(cursor: Cursor, startIndex: Int) : WebVideo.PlaylistNavigator {

    private val paths = mutableListOf<String>()
    private var index: Int = startIndex

    init {
        if (cursor.moveToFirst()) do {
            val path: String = cursor.getString(0)
            paths.add(path)
        } while (cursor.moveToNext())
    }

    override suspend fun hasNext(): Boolean = index < paths.size - 1

    override suspend fun previous(): WebVideo =
        if (hasPrevious()) LocalVideosAdapter.getWebVideo(paths[--index], this) else throw NoSuchElementException()

    /**
     * The index is raised before the read, so with three paths at index 1 this returns the video
     * for paths[2].
     */
    override suspend fun next(random: Boolean): WebVideo = if (hasNext()) LocalVideosAdapter.getWebVideo(paths[++index], this) else throw NoSuchElementException()

    override suspend fun hasPrevious(): Boolean = index > 0
}
