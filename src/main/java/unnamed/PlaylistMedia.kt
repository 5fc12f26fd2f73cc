package unnamed

/** A media of a playlist; it keeps the duration the device reports for it. */
open class PlaylistMedia(
    url: String,
    mimeType: String,
    type: MediaType,
    title: String,
    description: String?
) : MediaInfo(url, mimeType, type, title, description, null, null, null) {
    var duration: Long = -1L

    /** The list this media belongs to, in order (itself alone unless set). */
    var playlist: List<PlaylistMedia> = listOf(this)

    suspend fun hasNext(): Boolean = playlist.indexOf(this) < playlist.size - 1

    suspend fun hasPrevious(): Boolean = playlist.indexOf(this) > 0

    /** Plays the next media of the list on the connected device, from its start. */
    suspend fun playNext(updateSlideTimeIfFailed: Boolean) = play(playlist.indexOf(this) + 1)

    suspend fun playPrevious() = play(playlist.indexOf(this) - 1)

    private fun play(index: Int) {
        if (index in playlist.indices) {
            com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager.getInstance(null).playVideoStopping(playlist[index], 0, -1, 0)
        }
    }
}
