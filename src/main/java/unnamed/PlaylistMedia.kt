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
}
