package unnamed

import android.database.Cursor

class LocalVideoNavigator(cursor: Cursor, private var position: Int) : WebVideo.PlaylistNavigator {
    private var paths: MutableList<String> = mutableListOf<String>()

    /**
     * Copies column 0 of every row up front, so the cursor is never read after construction.
     */
    init {
        cursor.moveToFirst()
        do {
            val path = cursor.getString(0)
            this.paths.add(path)
        }while (cursor.moveToNext())
    }

    override suspend fun hasNext(): Boolean {
        // With three paths, position 1 has a next and position 2 does not.
        return this.position < this.paths.size - 1
    }

    override suspend fun getPrevious(): WebVideo? {
        if (!this.hasPrevious())
            return null

        this.position -= 1
        val path = this.paths[this.position]
        return LocalVideosAdapter.Companion.getWebVideo(path,this)
    }

    override suspend fun getNext(flag: Boolean): WebVideo? {
        if (!this.hasNext())
            return null

        // Moves before reading, so position names the video last returned.
        this.position += 1
        val path = this.paths[this.position]
        return LocalVideosAdapter.Companion.getWebVideo(path,this)
    }

    override suspend fun hasPrevious(): Boolean {
        return this.position > 0
    }


}
