/*
 * Steps back and forth through video paths read from the first column of a cursor, turning each
 * path into a WebVideo through LocalVideosAdapter.getWebVideo. The navigator passes itself along
 * with each path. Callers should check hasNext or hasPrevious first, because next and previous
 * throw at either end.
 */
package unnamed

import android.database.Cursor

class LocalVideoNavigator(cursor: Cursor, private var position: Int) : WebVideo.PlaylistNavigator {
    private var paths: MutableList<String> = mutableListOf<String>()

    init {
        // With an empty cursor, paths stays empty, so neither direction is ever available.
        if (cursor.moveToFirst()) do {
            val path = cursor.getString(0)
            this.paths.add(path)
        }while (cursor.moveToNext())
    }

    override suspend fun hasNext(): Boolean {
        // With 3 paths, index 2 is the last, so from position 2 hasNext is false.
        return this.position < this.paths.size - 1
    }

    override suspend fun previous(): WebVideo {
        if (!this.hasPrevious())
            throw NoSuchElementException()

        // The position moves before the lookup, so the returned video sits at the new position.
        this.position -= 1
        val path = this.paths[this.position]
        return LocalVideosAdapter.getWebVideo(path,this)
    }

    override suspend fun next(flag: Boolean): WebVideo {
        if (!this.hasNext())
            throw NoSuchElementException()

        this.position += 1
        val path = this.paths[this.position]
        return LocalVideosAdapter.getWebVideo(path,this)
    }

    override suspend fun hasPrevious(): Boolean {
        return this.position > 0
    }


}
