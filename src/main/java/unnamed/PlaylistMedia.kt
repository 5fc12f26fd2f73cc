package unnamed

/**
 * The session's media for a video: it keeps the duration the device reports for it, and its next
 * and previous are the video's (through the navigator of the list it came from).
 */
open class PlaylistMedia(
    url: String,
    mimeType: String,
    type: MediaType,
    title: String,
    description: String?,
    val video: WebVideo
) : MediaInfo(url, mimeType, type, title, description, null, null, null) {
    var duration: Long = -1L

    suspend fun hasNext(): Boolean = video.hasNext()

    suspend fun hasPrevious(): Boolean = video.hasPrevious()

    /** Plays the next video of the list on the connected device (through the app's playVideo). */
    suspend fun playNext(updateSlideTimeIfFailed: Boolean) = video.playNext(updateSlideTimeIfFailed)

    suspend fun playPrevious() = video.playPrevious()

    companion object {
        /**
         * The media of the video's source: a local file at the local server's /file/ address, a
         * web video at its own; with the video's poster and first subtitle and the source's headers.
         */
        @JvmStatic
        fun of(video: WebVideo, source: WebVideo.OtherSource) = PlaylistMedia(
            if (source.url.startsWith("/")) AppUtils.getApplication().uploadImage(source.url) else source.url,
            source.mimeType, video.type, video.title ?: "", null, video
        ).apply {
            video.poster?.let { tracks.add(PosterImage(it)) }
            addHeaders(source.allHeaders())
            subtitle = video.subtitles.entries.firstOrNull()?.let { SubtitleInfo.Builder(it.key).setLabel(it.value).build() }
        }
    }
}
