package unnamed

/** The app's YouTube stream lookup (see LinkFetcher). */
object StreamExtractor {
    /** One playable stream of a video: its itag, address and MIME type, with the video's title and thumbnail. */
    class StreamInfo(
        val itag: Int, val url: String, val mimeType: String, val title: String, val size: Int, val thumbnail: String,
        val isAdaptive: Boolean, val isLive: Boolean, val width: Int, val height: Int, val headers: HashMap<String, String>
    )
}
