/*
 * Holds what is needed to play or show one media item: its address, MIME type, kind, title and
 * optional subtitle and poster lists, plus request settings such as headers, referrer and user
 * agent. The nested MediaType works out an item's kind from its MIME type or URL extension and
 * maps each kind to a player command string. The secondary constructor also fills the lazily
 * created tracks list, and addHeaders merges headers in.
 */
package unnamed

import java.util.Locale
import java.util.TreeMap

open class MediaInfo(
    var url: String,
    var mimeType: String,
    val type: MediaType,
    val title: String,
    val description: String?,
    var sources: List<SubtitleTrack>?,
    var altSources: List<SubtitleTrack>?,
    val extraInfo: String?
) {

    enum class MediaType {
        VIDEO, AUDIO, IMAGE;

        companion object {
            @JvmStatic
            fun fromMimeOrUrl(mime: String?, url: String?): MediaType {
                return detectType(mime, url)
            }

            fun getPlayerCommand(info: MediaInfo): String {
                return when (info.type) {
                    MediaType.VIDEO -> "MediaPlayer.Play.Video"
                    MediaType.AUDIO -> "MediaPlayer.Play.Audio"
                    MediaType.IMAGE -> "MediaPlayer.Display.Image"
                    else -> {
                        AppUtils.reportException(Exception("Strange type " + info.type))
                        "MediaPlayer.Play.Video"
                    }
                }
            }

            /**
             * A given MIME type is used over the extension, which is consulted only when the MIME
             * type is null. If no MIME type results, the extension is logged and VIDEO is
             * returned.
             */
            private fun detectType(mime: String?, url: String?): MediaType {
                var fixedMime = mime
                val ext = StreamUtils.getExtension(url)
                if (fixedMime == null && ext != null) {
                    fixedMime = MediaUtils.getMimeType(ext)
                }
                return if (fixedMime == null) {
                    AppUtils.logEvent("nullmime", ext,null)
                    VIDEO
                } else {
                    val mimeLc = fixedMime.lowercase(Locale.ROOT)
                    // The lowercase copy makes matching case-insensitive, so "Audio/MP4" gives
                    // AUDIO; playlist and all other types give VIDEO.
                    if (mimeLc.startsWith("video/")) VIDEO
                    else if (mimeLc.startsWith("audio/")) AUDIO
                    else if (mimeLc.startsWith("image/")) IMAGE
                    else if (MediaUtils.isPlaylistMimeType(mimeLc)) VIDEO
                    else VIDEO
                }
            }

            /**
             * Names match regardless of case, so "image" gives IMAGE; a null or unknown name gives
             * VIDEO.
             */
            fun fromName(name: String?): MediaType {
                for (mt in values()) {
                    if (mt.name.equals(name, true)) {
                        return mt
                    }
                }
                return VIDEO
            }
        }
    }

    var localOnly = false

    var dataSource: DataSource? = null

    var subtitle: SubtitleInfo? = null
    val tracks: MutableList<PosterImage> by lazy { ArrayList<PosterImage>() }
    var thumbnail: String? = null
    var referrer: String? = null
    /**
     * Header names compare regardless of case, so "Referer" and "referer" share one entry and the
     * later value replaces the earlier one.
     */
    val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
    var live = false
    var userAgent: String? = null

    constructor(
        url: String,
        mimeType: String,
        type: MediaType,
        title: String,
        description: String?,
        tracks: List<PosterImage>?,
        sources: List<SubtitleTrack>?,
        altSources: List<SubtitleTrack>?,
        extraInfo: String?
    ) : this(url, mimeType, type, title, description, sources, altSources, extraInfo) {
        // The primary constructor has already run at this point, so this first access creates the
        // tracks list before the given items are copied in.
        if (tracks != null) {
            this.tracks.addAll(tracks)
        }
    }

    fun addHeaders(headerPairs: Map<String, String>?) {
        if (headerPairs != null) {
            headers.putAll(headerPairs)
        }
    }

    override fun toString(): String = "MediaInfo{type=$type, url='$url', mimeType='$mimeType'}"

    /** The address before the session changed it for the device (e.g. a resized image). */
    var originalUrl: String? = null
}
