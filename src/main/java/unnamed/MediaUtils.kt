/*
 * Classifies and rewrites media URLs and MIME types, and reads video dimensions through
 * MediaMetadataRetriever. The is* checks lower-case input with Locale.ENGLISH and then test either
 * a fixed extension list or substrings. Several fall back to getMimeType, which maps m3u8 and mpd
 * itself and sends everything else to MimeTypeMap. The URL helpers parse with Uri and rebuild with
 * Uri.Builder, reusing scheme and encoded authority so that root-relative paths inside query
 * parameters become absolute. getVideoSize runs the retriever lifecycle in order (create, set
 * source, extract, release in finally), and the size and content-length helpers log failures and
 * return null or -1 instead of throwing.
 */
package unnamed

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.annotation.WorkerThread
import java.util.Locale

object MediaUtils {

    @JvmField
    var maxAttempts = 25

    private val cache = HashMap<String, String>(0)
    /**
     * Compared exactly against an extension that is already trimmed and lower-cased, so entries
     * must be lower case and carry no leading dot.
     */
    private val VIDEO_EXTENSIONS = arrayOf(
            "mp4", "mkv", "avi", "3gp", "m4v", "webm", "flv", "ogv", "ogg", "mov", "qt",
            "wmv", "asf", "m4p", "mpeg", "mpg", "mp2", "mpv", "3g2", "m3u8", "ts", "vob", "mpd")
    /**
     * Checked by isAudio before its MimeTypeMap fallback.
     */
    private val AUDIO_EXTENSIONS = arrayOf("mp3", "wav", "aac", "flac", "m4a", "oga", "wma")
    /**
     * Checked by isImage before its MimeTypeMap fallback.
     */
    private val IMAGE_EXTENSIONS = arrayOf("bmp", "jpg", "jpeg", "png", "tiff", "gif", "webp")
    private val TAG = MediaUtils::class.java.name

    @JvmStatic
    fun forceTtmlFormat(url: String): String {
        val uri = Uri.parse(url)
        val keys = uri.queryParameterNames
        val builder = Uri.Builder()
        builder.scheme(uri.scheme)
                .encodedAuthority(uri.encodedAuthority)
                .encodedPath(uri.encodedPath)
        for (key in keys) {
            // The name match ignores case, so FMT and Fmt are removed too. getQueryParameter
            // yields the decoded first value, which appendQueryParameter re-encodes, so a key that
            // repeats keeps only its first value.
            if (key.toLowerCase(Locale.ENGLISH) != "fmt") {
                builder.appendQueryParameter(key, uri.getQueryParameter(key))
            }
        }
        builder.appendQueryParameter("fmt", "ttml")
        return builder.build()
                .toString()
    }

    /**
     * Returns the parsed value, or -1 when the input is null, empty or not a number. Trimming
     * removes every char up to ' ', so " 1024\r" parses to 1024.
     */
    @JvmStatic
    fun parseContentLength(contentLength: String?): Long {
        // A string made only of spaces passes this check, becomes empty after trimming and then
        // fails in toLong, so it is logged and reported before -1 is returned.
        if (contentLength != null && !TextUtils.isEmpty(contentLength)) {
            try {
                return contentLength.trim { it <= ' ' }.toLong()
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Unable to parse content length", e)
                AppUtils.reportException(Exception("Unable to parse $contentLength", e))
            }
        }
        return -1
    }

    /**
     * For video, image and audio types, returns the text after the first slash: video/mp4;codecs=x
     * gives mp4;codecs=x. The prefix test runs first, so audio/x-mpegurl gives x-mpegurl, while
     * application/x-mpegurl falls to the HLS branch and gives m3u8.
     */
    @JvmStatic
    fun getMimeSubtype(mimeType: String?): String? {
        if (mimeType == null) {
            return null
        }

        if (mimeType.contains("/") && (mimeType.startsWith("video") || mimeType.startsWith("image") || mimeType.startsWith("audio"))) {
            val parts = mimeType.split("/".toRegex()).toTypedArray()

            if (parts.size >= 2) {
                return parts[1]
            }
        } else if (isHlsMimeType(mimeType)) {
            // Special case.
            return "m3u8"
        }

        return null
    }

    /**
     * m3u8 and mpd are matched case-insensitively here before MimeTypeMap is consulted.
     * MimeTypeMap receives the extension in its original case, and unknown extensions come back
     * null.
     */
    @JvmStatic
    fun getMimeType(extension: String?): String? {
        return if (extension == null) {
            null
        } else when {
            extension.toLowerCase(Locale.ENGLISH) == "m3u8" -> "application/x-mpegurl"
            extension.toLowerCase(Locale.ENGLISH) == "mpd" -> "application/dash+xml"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
    }

    /**
     * The caller owns the returned retriever and must hand it to releaseRetriever, as getVideoSize
     * does in its finally block.
     */
    @JvmStatic
    fun createMetadataRetriever(): MediaMetadataRetriever {
        return MediaMetadataRetriever()
    }

    @JvmStatic
    fun extractSubtitleUrl(url: String): String {
        return if (url.contains("&sub=http")
                || url.contains("?sub=http")
                || url.contains("&linksub=http")
                || url.contains("?linksub=http")
                || url.contains("sub1_file=http")) {
            val uri = Uri.parse(url)
            var subUrl = uri.getQueryParameter("sub")

            if (TextUtils.isEmpty(subUrl)) {
                subUrl = uri.getQueryParameter("linksub")
            }

            if (TextUtils.isEmpty(subUrl)) {
                subUrl = uri.getQueryParameter("sub1_file")
            }

            if (subUrl != null && !subUrl.isBlank() && subUrl.startsWith("http")) {
                if (AppConfig.isDebug()) {
                    Log.i(TAG, "Replacing sub  $url with $subUrl")
                }

                return subUrl
            }

            url
        } else {
            url
        }
    }

    @JvmStatic
    fun getChunkUrls(url: String): List<String> {
        val uri = Uri.parse(url)
        val list = ArrayList<String>()

        for (i in 1..9) {
            var chunkUrl = uri.getQueryParameter("c" + i + "_file")

            if (chunkUrl != null && chunkUrl.startsWith("/")) {
                val builder = Uri.Builder()
                builder.scheme(uri.scheme)
                        .encodedAuthority(uri.encodedAuthority)
                        .path(chunkUrl)
                chunkUrl = builder.build()
                        .toString()
            } else if (chunkUrl == null) {
                break
            }

            if (chunkUrl != null && !chunkUrl.isBlank()) {
                list.add(chunkUrl)
            }
        }

        return list
    }

    /**
     * Single-parameter form of the getChunkUrls rule: returns the decoded value, made absolute
     * against the URL's scheme and authority when it starts with /, or null when param is absent.
     */
    @JvmStatic
    fun getQueryPathParameter(url: String, param: String): String? {
        val uri = Uri.parse(url)
        var chunkUrl = uri.getQueryParameter(param)

        if (chunkUrl != null && chunkUrl.startsWith("/")) {
            val builder = Uri.Builder()
            builder.scheme(uri.scheme)
                    .encodedAuthority(uri.encodedAuthority)
                    .path(chunkUrl)
            chunkUrl = builder.build()
                    .toString()
        }

        return chunkUrl
    }

    /**
     * Returns width and height as the raw metadata strings. It returns null when retriever is
     * null, when either key is missing, or when extraction throws; any Throwable is logged and
     * reported, not rethrown.
     */
    @JvmStatic
    fun extractVideoSize(retriever: android.media.MediaMetadataRetriever?): WidthHeight? {
        try {
            if (retriever != null) {
                val heightMetadata = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val widthMetadata = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)

                if (heightMetadata != null && widthMetadata != null) {
                    // The constructor takes width first, the reverse of the order the values are
                    // read above.
                    return WidthHeight(widthMetadata, heightMetadata)
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "Unable to get video size width or height", e)
            AppUtils.reportException(e)
        }

        return null
    }

    @JvmStatic
    fun isSrtOrVttFile(url: String?): Boolean {
        return if (url == null || url.isBlank()) {
            false
        } else {
            val trimmedUrl = url.toLowerCase(Locale.ENGLISH).trim { it <= ' ' }
            trimmedUrl.endsWith(".srt") || trimmedUrl.contains(".srt&") || trimmedUrl.endsWith(".vtt") || trimmedUrl.contains(".vtt&")
        }
    }

    /**
     * Trims and lower-cases, checks AUDIO_EXTENSIONS exactly, then accepts any getMimeType result
     * starting with audio/. The list lookup fails for a dotted value such as .mp3.
     */
    @JvmStatic
    fun isAudio(fileExtension: String?): Boolean {
        if (fileExtension == null) {
            return false
        }

        val extension = fileExtension.trim { it <= ' ' }.toLowerCase(Locale.ENGLISH)

        for (ext in AUDIO_EXTENSIONS) {
            if (ext == extension) {
                return true
            }
        }

        val mime = getMimeType(extension)
        return mime != null && mime.startsWith("audio/")
    }

    /**
     * Substring match, so a type with parameters such as application/dash+xml; charset=x counts.
     * isDashMimeType instead requires an exact case-insensitive match.
     */
    @JvmStatic
    fun isDash(mimeType: String?): Boolean {
        return mimeType != null && (mimeType.toLowerCase(Locale.ENGLISH).contains("application/dash+xml") || mimeType.toLowerCase(Locale.ENGLISH).contains("video/vnd.mpeg.dash.mpd"))
    }

    /**
     * Same two-step test as isAudio, using IMAGE_EXTENSIONS and image/ types.
     */
    @JvmStatic
    fun isImage(fileExtension: String?): Boolean {
        if (fileExtension == null) {
            return false
        }

        val extension = fileExtension.trim { it <= ' ' }.toLowerCase(Locale.ENGLISH)

        for (ext in IMAGE_EXTENSIONS) {
            if (ext == extension) {
                return true
            }
        }

        val mime = getMimeType(extension)
        return mime != null && mime.startsWith("image/")
    }

    /**
     * A given mimeType takes precedence, and only a null one is derived from the URL's extension.
     * Null type with extension m3u8 maps to application/x-mpegurl and gives true. video/mp4 with
     * extension m3u8 fails the prefix test but passes the extension check. A null type and an
     * unmapped extension gives false.
     */
    @JvmStatic
    fun isHls(mimeType: String?, url: String?): Boolean {
        val extension = StreamUtils.getExtension(url)
        var mimeType = mimeType
        if (mimeType == null) {
            if (extension != null) {
                mimeType = getMimeType(extension)
            }

        }

        return if (mimeType != null && (mimeType.toLowerCase(Locale.ENGLISH).startsWith("application/x-mpegurl") || mimeType.toLowerCase(Locale.ENGLISH).startsWith("application/vnd.apple.mpegurl") || mimeType.toLowerCase(Locale.ENGLISH).startsWith("audio/x-mpegurl"))) {
            true
        } else if (mimeType == null || extension == null) {
            false
        } else {
            extension.toLowerCase(Locale.ENGLISH).endsWith("m3u8")
        }
    }

    /**
     * Exact case-insensitive comparison with the two DASH types; the argument must not be null.
     */
    @JvmStatic
    fun isDashMimeType(videoType: String): Boolean {
        return videoType.equals("application/dash+xml", ignoreCase = true) || videoType.equals("video/vnd.mpeg.dash.mpd", ignoreCase = true)
    }

    /**
     * Case-insensitive substring test covering HLS and DASH types, so types with parameters still
     * match. text/x-mpegurl is accepted here but not by isHlsMimeType.
     */
    @JvmStatic
    fun isPlaylistMimeType(videoType: String?): Boolean {

        return videoType != null && (videoType.toLowerCase(Locale.ENGLISH).contains("application/x-mpegurl")
                || videoType.toLowerCase(Locale.ENGLISH).contains("application/vnd.apple.mpegurl")
                || videoType.toLowerCase(Locale.ENGLISH).contains("audio/x-mpegurl")
                || videoType.toLowerCase(Locale.ENGLISH).contains("application/dash+xml")
                || videoType.toLowerCase(Locale.ENGLISH).contains("video/vnd.mpeg.dash.mpd")
                || videoType.toLowerCase(Locale.ENGLISH).contains("m3u8")
                || videoType.toLowerCase(Locale.ENGLISH).contains("application/octet-stream-m3u8")
                || videoType.toLowerCase(Locale.ENGLISH).contains("text/x-mpegurl"))
    }

    /**
     * Case-insensitive substring test over HLS types; getMimeSubtype relies on it for types
     * outside video, image and audio.
     */
    @JvmStatic
    fun isHlsMimeType(mimeType: String?): Boolean {
        return if (mimeType == null) {
            false
        } else {
            val lowerType = mimeType.toLowerCase(Locale.ENGLISH)
            lowerType.contains("application/x-mpegurl") || lowerType.contains("application/vnd.apple.mpegurl") || lowerType.contains("audio/x-mpegurl") || lowerType.contains("m3u8") || lowerType.contains("application/octet-stream-m3u8")
        }
    }

    @JvmStatic
    fun isMpegTsFile(url: String?): Boolean {
        if (url == null) {
            return false
        }

        val extension = url.trim { it <= ' ' }.toLowerCase(Locale.ENGLISH)
        if ("ts".equals(extension, ignoreCase = true)) {
            return true
        }

        val mime = getMimeType(extension)
        return mime != null && mime.equals("video/mp2t", ignoreCase = true)
    }

    /**
     * Case-sensitive suffix test with no dot: a.ts and m4s match, TS does not.
     */
    @JvmStatic
    fun isSegmentFile(ext: String?): Boolean {
        return ext != null && (ext.endsWith("ts") || ext.endsWith("m4s"))
    }

    /**
     * After lower-casing, matches types ending in /srt or /vtt, such as text/vtt, or containing
     * subrip, such as application/x-subrip.
     */
    @JvmStatic
    fun isSubtitleMimeType(mimeType: String?): Boolean {
        return if (mimeType == null || mimeType.isBlank()) {
            false
        } else {
            val lowerMimeType = mimeType.toLowerCase(Locale.ENGLISH)
            lowerMimeType.endsWith("/srt") || lowerMimeType.endsWith("/vtt") || lowerMimeType.contains("subrip")
        }
    }

    /**
     * Suffix test after lower-casing, so srt, .VTT and a.srt all count.
     */
    @JvmStatic
    fun isSubtitleExtension(ext: String?): Boolean {
        if (ext == null || ext.isBlank()) {
            return false
        }

        val lowerExt = ext.toLowerCase(Locale.ENGLISH)
        return lowerExt.endsWith("srt") || lowerExt.endsWith("vtt")
    }

    /**
     * Same two-step test as isAudio, using VIDEO_EXTENSIONS and video/ types; ts is in the list,
     * so it counts as video here.
     */
    @JvmStatic
    fun isVideoFile(fileExtension: String?): Boolean {
        if (fileExtension == null) {
            return false
        }

        val extension = fileExtension.trim { it <= ' ' }.toLowerCase(Locale.ENGLISH)

        for (ext in VIDEO_EXTENSIONS) {
            if (ext == extension) {
                return true
            }
        }

        val mime = getMimeType(extension)
        return mime != null && mime.startsWith("video/")
    }

    /**
     * The type comes from mimeType, otherwise from the extension through getMimeType, otherwise it
     * is empty. An empty type leaves the decision to isVideoFile and isAudio. Otherwise, types
     * containing video (except those starting with video/mp2t), audio types and HLS or DASH types
     * count, and the extension checks still apply. So video/mp2t with an mp4 extension is media,
     * while video/mp2t with no extension is not.
     */
    @JvmStatic
    fun isMediaType(mimeType: String?, url: String?): Boolean {
        val extension = StreamUtils.getExtension(url)
        val innerType = mimeType ?: getMimeType(extension) ?: ""
        val lowerInnerType = innerType.toLowerCase(Locale.ENGLISH)

        return if (TextUtils.isEmpty(lowerInnerType)) {
            isVideoFile(extension) || isAudio(extension)
        } else {
            lowerInnerType.contains("video") && !lowerInnerType.startsWith("video/mp2t") || lowerInnerType.startsWith("audio") || lowerInnerType.contains("application/vnd.apple.mpegurl") || lowerInnerType.contains("video/vnd.mpeg.dash.mpd") || lowerInnerType.contains("x-mpegurl") || lowerInnerType.contains("application/dash+xml") || lowerInnerType.contains("application/octet-stream-m3u8") || lowerInnerType.contains("m3u8") || isVideoFile(extension) || isAudio(extension)
        }
    }


    /**
     * Accepts null, and logs and reports any Throwable from release, so calling it inside a
     * finally block does not throw from here.
     */
    @JvmStatic
    fun releaseRetriever(retriever: android.media.MediaMetadataRetriever?) {
        if (retriever != null) {
            try {
                retriever.release()
            } catch (e: Throwable) {
                Log.w(TAG, "Error releasing media retriever", e)
                AppUtils.reportException(e)
            }

        }
    }

    /**
     * Types containing none of video, vnd, dash or mpeg are returned whole, so audio/mp4 comes
     * back as audio/mp4. Known HLS types map to m3u8 and the DASH types to mpd.
     */
    fun mimeToExtension(mimeType: String?): String? {
        return if (mimeType == null) {
            null
        } else {
            val lowerMimeType = mimeType.toLowerCase(Locale.ENGLISH)

            if (!lowerMimeType.contains("video") && !lowerMimeType.contains("vnd") && !lowerMimeType.contains("dash") && !lowerMimeType.contains("mpeg")) {
                mimeType
            } else {
                if (lowerMimeType == "application/vnd.apple.mpegurl")
                    "m3u8"
                else if (lowerMimeType == "application/x-mpegurl")
                    "m3u8"
                else if (lowerMimeType == "audio/x-mpegurl")
                    "m3u8"
                else if (lowerMimeType == "application/octet-stream-m3u8")
                    "m3u8"
                else if (lowerMimeType == "application/dash+xml")
                    "mpd"
                else if (lowerMimeType == "video/vnd.mpeg.dash.mpd")
                    "mpd"
                else {
                    // Works on the original-case string and takes the text after the first slash;
                    // when there is no slash, the whole type is used.
                    var index = mimeType.indexOf("/")
                    var result: String = mimeType

                    if (index >= 0 && result.length > index + 1) {
                        result = result.substring(index + 1)
                    }

                    // Longer results are cut to four chars: those starting with dash keep the
                    // first four, and others keep the last four. video/x-matroska gives oska,
                    // while video/mp4 stays mp4.
                    if (result.length > 4) {
                        result = if (result.startsWith("dash")) {
                            result.substring(0, 4)
                        } else {
                            result.substring(result.length - 4)
                        }
                    }

                    result
                }
            }
        }
    }

    @WorkerThread
    fun getVideoSize(video: String): WidthHeight? {
        var retriever: android.media.MediaMetadataRetriever? = null

        Log.w(TAG, "About to get video size")
        AppUtils.logEvent("About to get video size")


        try {
            retriever = createMetadataRetriever()
            // Uses the overload that takes request headers, passing an empty map.
            retriever.setDataSource(video, HashMap())
        } catch (e: Throwable) {
            Log.w(TAG, "Unable to get video size for $video", e)
        }

        try {
            Log.w(TAG, "Calling get video size")
            return extractVideoSize(retriever)
        } finally {
            // Runs whether extraction returns or throws, so the retriever is always released.
            releaseRetriever(retriever)
            Log.w(TAG, "Finished getting video size")
            AppUtils.logEvent("Finished getting video size")
        }
    }

    /**
     * Holds the metadata strings unparsed, so callers convert them; toString gives e.g.
     * WidthHeight{width='1920', height='1080'}.
     */
    class WidthHeight(val width: String, val height: String) {

        override fun toString(): String {
            return "WidthHeight{" +
                    "width='" + width + '\''.toString() +
                    ", height='" + height + '\''.toString() +
                    '}'.toString()
        }
    }
}
