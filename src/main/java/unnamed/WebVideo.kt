/*
 * Models a found video with its candidate sources, subtitles, poster and playlist navigation, and
 * probes sources over HTTP to fill in their MIME type and size. Sources enter through
 * addOtherSource, which settles a MIME type from the given value or the URL extension and, when
 * still unsure, launches findMimeTypeAndOtherProperties on a coroutine. That probe reads response
 * headers and updates the OtherSource. On a Location header it builds a child source, links it
 * through parent and child, and probes it recursively. MIME types found lower in that chain are
 * copied up to parents whose type is empty, and findSource walks the chains to match a URL.
 */
package unnamed

import android.util.Log
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLDecoder
import java.util.Collections
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Represents a web video source and its properties
 */
class WebVideo(
    val type: MediaInfo.MediaType,
    posterUrl: String?,
    isLocal: Boolean,
    val pageUrl: String?,
    title: String?,
    val createdAt: String
) {
    /**
     * Set to the wall clock in milliseconds when the object is built; toString reports it and
     * equals ignores it.
     */
    var addedTime = System.currentTimeMillis()
    private val isLocalFile: Boolean
    /**
     * Assigned only in init, which leaves it null when the poster URL's path ends in .svg or the
     * URL cannot be parsed as a URI.
     */
    var poster: String? = null
    var url: String? = null
        set(value) {
            // The value is stored before it is parsed, so a malformed URL is still kept and the
            // exception is only logged.
            field = value
            if (value != null) {
                try {
                    val urlObject = URL(value)
                    urlObject.protocol
                    urlObject.host
                } catch (e: MalformedURLException) {
                    Log.w(TAG, e)
                }
            }
        }
    var title: String? = null
    /**
     * Top-level sources in insertion order; redirect targets are not added here but hang off each
     * source's child chain.
     */
    private val otherSourceList = ArrayList<OtherSource>()
    /**
     * Returns the backing list itself under a read-only type, so later additions are visible to
     * anyone holding it.
     */
    val otherSources: List<OtherSource>
        get() = otherSourceList
    /**
     * Keyed by track URL with a label that may be null; LinkedHashMap keeps the order in which
     * tracks were first added.
     */
    private val subtitleMap = LinkedHashMap<String, String?>()

    /**
     * Unmodifiable view of the subtitles of this video
     */
    val subtitles: Map<String, String?>
        get() = Collections.unmodifiableMap(subtitleMap)

    /**
     * Starts false; init sets it true when pageUrl passes the host check there.
     */
    var isLoaded = false
    @JvmField
    var isProcessed = false
    var isHidden = false
    var isReady = false
    var isSelected = false

    /**
     * Navigation to the next and previous videos of a playlist
     */
    interface PlaylistNavigator {
        suspend fun next(playFromBeginning: Boolean): WebVideo
        suspend fun previous(): WebVideo
        suspend fun hasNext(): Boolean
        suspend fun hasPrevious(): Boolean
    }

    /**
     * While null, playNext and playPrevious return without doing anything, and hasNext and
     * hasPrevious return false.
     */
    var playlistNavigator: PlaylistNavigator? = null

    /**
     * A source of this video, with its mime type, size and request headers
     */
    inner class OtherSource(
        otherSrc: String,
        mime: String?,
        fileSize: Long,
        label: String?,
        val isDirect: Boolean,
        startMs: Long,
        endMs: Long,
        headers: Map<String, String>? = null
    ) {
        val url: String = otherSrc
        var mimeType: String = mime ?: ""
        /**
         * Trims characters up to and including space from both ends, and a label of exactly "0"
         * becomes null; e.g. " 0 " gives null and " 720p " gives "720p".
         */
        val label: String? = label?.trim { it <= ' ' }?.takeIf { it != "0" }
        /**
         * Both values are multiplied by 1000, so the default of -1 becomes -1000 and 5 becomes
         * 5000.
         */
        var start: Long = 1000L * startMs
        var end: Long = 1000L * endMs
        var fileSize: Long = fileSize
        /**
         * Replaced by a new map on every addHeaders call rather than edited in place.
         */
        private var headers = createHeaderMap()
        /**
         * Links a source to the one its Location header pointed to; findSource follows child links
         * and propagateMimeType follows parent links.
         */
        var parent: OtherSource? = null
        var child: OtherSource? = null

        /**
         * Runs after headers is initialised above, because initialisers and init blocks run in
         * declaration order, so the constructor headers are merged into an empty map.
         */
        init {
            headers?.let { addHeaders(it) }
        }

        /**
         * Any key equal to "range" in any case is dropped. Because the copy compares keys
         * case-insensitively, adding Referer after referer keeps one entry holding the new value.
         */
        fun addHeaders(newHeaders: Map<String, String>) {
            val newHeadersCopy = createHeaderMap()
            newHeadersCopy.putAll(headers)
            newHeaders.keys.forEach { key ->
                if (!key.equals("range", ignoreCase = true)) {
                    newHeaders[key]?.let { value ->
                        newHeadersCopy[key] = value
                    }
                }
            }
            headers = newHeadersCopy
        }

        /**
         * Returns a fresh case-insensitive copy, so callers can look up keys in any case and their
         * changes never reach this source.
         */
        fun allHeaders(): Map<String, String> {
            return createHeaderMap().apply {
                putAll(headers)
            }
        }

        /**
         * Equality uses only url and mimeType; size, label, headers and chain links are ignored,
         * so addOtherSource treats a re-added URL with the same normalised type as a duplicate.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || other.javaClass != OtherSource::class.java) return false

            val otherSource = other as OtherSource
            return mimeType == otherSource.mimeType && url == otherSource.url
        }

        /**
         * Built from the same two fields as equals, so equal sources hash alike in lists and sets.
         */
        override fun hashCode(): Int {
            var result = url.hashCode()
            result = result * 31 + mimeType.hashCode()
            return result
        }

        override fun toString(): String {
            return "OtherSource{" +
                    "fileSize=" + fileSize +
                    ", source='" + url + '\'' +
                    ", mime='" + mimeType + '\'' +
                    ", headers='" + headers + '\'' +
                    '}'
        }
    }

    /**
     * Keys compare case-insensitively, so Content-Type and content-type are a single entry.
     */
    private fun createHeaderMap(): TreeMap<String, String> {
        return TreeMap(String.CASE_INSENSITIVE_ORDER)
    }

    private fun resolveUrl(src: String, media: String): String {
        if (media.isEmpty()) return media

        if (!media.startsWith("http://") && !media.startsWith("https://")) {
            return try {
                val urlSrc = URL(src)
                if (media.startsWith("//")) {
                    "${urlSrc.protocol}:$media"
                }
                else {
                    val port = if (urlSrc.port < 0) urlSrc.defaultPort else urlSrc.port
                    if (media.startsWith("/")) {
                        "${urlSrc.protocol}://${urlSrc.host}:$port$media"
                    }
                    else {
                        val parent = File(urlSrc.path).parent
                        "${urlSrc.protocol}://${urlSrc.host}:$port${File(parent, media).absolutePath}"
                    }
                }
            } catch (e: MalformedURLException) {
                Log.w(TAG, e)
                media
            }
        }
        return media
    }

    private fun needsMimeDetection(mimeTypeParam: String?): Boolean {
        return mimeTypeParam.isNullOrEmpty() ||
                mimeTypeParam.contains("/*") ||
                mimeTypeParam.contains("flv") ||
                (!mimeTypeParam.startsWith("video/") &&
                        !mimeTypeParam.equals("audio/m4a", ignoreCase = true) &&
                        !MediaUtils.isPlaylistMimeType(mimeTypeParam))
    }

    /**
     * Walks up the parent links, filling each empty mimeType and stopping at the first parent that
     * already has one.
     */
    private fun propagateMimeType(lowerCaseContentType: String, webSrc: OtherSource) {
        webSrc.parent?.let { parent ->
            if (parent.mimeType.isEmpty()) {
                parent.mimeType = lowerCaseContentType
                propagateMimeType(lowerCaseContentType, parent)
            }
        }
    }

    /**
     * next is asked only after hasNext confirms there is one, and the video it returns is handed
     * to the application to play.
     */
    suspend fun playNext(playFromBeginning: Boolean) {
        val navigator = playlistNavigator ?: return
        if (!navigator.hasNext()) {
            return
        }
        AppUtils.getApplication().playVideo(navigator.next(playFromBeginning))
    }

    suspend fun playPrevious() {
        val navigator = playlistNavigator ?: return
        if (!navigator.hasPrevious()) {
            return
        }
        AppUtils.getApplication().playVideo(navigator.previous())
    }

    /**
     * Delegates to the navigator and answers false when none is set.
     */
    suspend fun hasNext(): Boolean {
        return playlistNavigator?.hasNext() ?: false
    }

    suspend fun hasPrevious(): Boolean {
        return playlistNavigator?.hasPrevious() ?: false
    }

    /**
     * Matches by url and mimeType through OtherSource.equals; sources that only exist as redirect
     * children are not in this list.
     */
    fun removeOtherSource(source: OtherSource) {
        otherSourceList.remove(source)
    }

    /**
     * Takes the type from the name's extension and returns true only when that extension counts as
     * a video file and gives a non-blank type. The true result means a type was found, even if
     * applyMimeType then declines it.
     */
    fun applyFileMimeType(file: String, otherSource: OtherSource): Boolean {
        val extension = StreamUtils.getExtension(file)
        if (MediaUtils.isVideoFile(extension)) {
            val fileMime = MediaUtils.getMimeType(extension)
            if (!fileMime.isNullOrBlank()) {
                val lowerCaseFileMime = fileMime.lowercase(Locale.ENGLISH)
                applyMimeType(lowerCaseFileMime, otherSource)
                return true
            }
        }
        return false
    }

    /**
     * Accepts only types starting with video or counted as playlist types, so something like
     * text/html leaves the source unchanged; an accepted type is also pushed up to parents whose
     * type is empty.
     */
    fun applyMimeType(lowerCaseContentType: String, otherSource: OtherSource) {
        if (lowerCaseContentType.startsWith("video") || MediaUtils.isPlaylistMimeType(lowerCaseContentType)) {
            otherSource.mimeType = lowerCaseContentType
            propagateMimeType(lowerCaseContentType, otherSource)
        }
    }

    /**
     * A track is stored the first time it is seen, and afterwards only to replace a blank label
     * with a non-blank one. Storing (t, null) then (t, "English") keeps English, while (t,
     * "English") then (t, "French") also keeps English. SubtitleTracker is told about every call,
     * stored or not.
     */
    fun addSubtitle(textTrack: String, label: String?) {
        val existingLabel = subtitleMap[textTrack]
        if (!subtitleMap.containsKey(textTrack) || existingLabel.isNullOrBlank() && !label.isNullOrBlank()) {
            subtitleMap[textTrack] = label
        }
        SubtitleTracker.recordSubtitle(textTrack, label)
    }

    /**
     * Adds tracks in the map's iteration order, using the same first-wins label rule.
     */
    fun addSubtitles(textTracks: Map<String, String?>) {
        textTracks.keys.forEach { subTrackUrl ->
            addSubtitle(subTrackUrl, textTracks[subTrackUrl])
        }
    }

    /**
     * Runs on the IO dispatcher, and a URL that is not HTTP(S) returns false without any request.
     * Returns true when this hop gave a Content-Type, a type from its name, or a parsable
     * Content-Length; results from redirect hops are not folded into the return value.
     */
    suspend fun findMimeTypeAndOtherProperties(
        src: OtherSource,
        forceDetection: Boolean,
        level: Int
    ): Boolean = withContext(Dispatchers.IO) {
        val urlS = src.url
        var mimeTypeFound = false
        var connection: HttpURLConnection? = null

        try {
            val lowerCaseUrl = urlS.lowercase(Locale.ENGLISH)

            // Only process HTTP(S) URLs
            if (!lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://")) {
                return@withContext false
            }

            connection = URL(urlS).openConnection() as HttpURLConnection
            // Redirects are handled by hand below so that each hop can be recorded as a child
            // source.
            connection.instanceFollowRedirects = false

            // Set up headers
            val headersMap = src.allHeaders()
            // The source's headers never include Range, because addHeaders drops it.
            for (key in headersMap.keys) {
                connection.setRequestProperty(key, headersMap[key])
            }

            // Set User-Agent if not present
            if (!headersMap.containsKey("User-Agent")) {
                val userAgent = AppUtils.getDefaultUserAgent()
                connection.setRequestProperty(
                    "User-Agent",
                    userAgent?.takeIf { it.isNotBlank() } ?: UserAgentInfo.IPAD_IOS12.userAgent
                )
            }

            connection.requestMethod = "GET"

            // Set cookies
            CookieUtils.getCookies(urlS)
                ?.takeIf { it.isNotEmpty() }
                ?.let { connection.setRequestProperty("Cookie", it) }

            // With forceDetection the Content-Type and Content-Disposition steps are skipped, but
            // size and Location are still read.
            if (!forceDetection) {
                try {
                    // Method 1: Check Content-Type header
                    val contentType = connection.contentType
                    // Read before applyMimeType so that the reference checks below can tell
                    // whether that step replaced the type.
                    val mime = src.mimeType
                    if (contentType?.isNotEmpty() == true) {
                        val lowerCaseContentType = contentType.lowercase(Locale.ENGLISH)
                        // Normalize certain MIME types
                        applyMimeType(CookieUtils.normalizeMimeType(lowerCaseContentType), src)
                        // Set whenever a Content-Type header exists, including types that
                        // applyMimeType declines.
                        mimeTypeFound = true
                    }

                    // Only for redirect targets: when the header left the type unchanged, the
                    // URL's own extension is tried next.
                    if (src.parent != null) {
                        if (mime === src.mimeType) {
                            mimeTypeFound =
                                applyFileMimeType(src.url, src) || mimeTypeFound
                        }
                    }

                    // Method 2: Check Content-Disposition header
                    val contentDispositionHeader = connection.getHeaderField("Content-Disposition")
                    if (contentDispositionHeader?.isNotEmpty() == true) {
                        if (mime === src.mimeType) {
                            // Keeps the text after filename= without quotes; e.g. attachment;
                            // filename="clip%20one.mp4" decodes to clip one.mp4, whose extension
                            // then sets the type. A header without filename= passes through
                            // unchanged.
                            val fileNamePattern = Regex("(?i)^.*filename=\"?([^\"]+)\"?.*$")
                            val fileName = URLDecoder.decode(
                                fileNamePattern.replace(contentDispositionHeader, "$1"),
                                "ISO_8859_1"
                            )
                            mimeTypeFound =
                                applyFileMimeType(fileName, src) || mimeTypeFound
                        }
                    }
                } catch (e: NullPointerException) {
                    Log.w(TAG, e)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, e)
                    AppUtils.reportException(e)
                } catch (e: IllegalStateException) {
                    Log.w(TAG, e)
                    AppUtils.reportException(e)
                }
            }

            // Method 3: Extract file size
            try {
                // A parsable value replaces fileSize and counts as found, so 1048576 sets fileSize
                // to 1048576; a non-numeric value is reported and fileSize stays as it was.
                val contentLength = connection.getHeaderField("Content-Length")
                if (contentLength?.isNotEmpty() == true) {
                    try {
                        src.fileSize = contentLength.toLong()
                        mimeTypeFound = true
                    } catch (e: NumberFormatException) {
                        Log.w(TAG, "Unable to parse content length", e)
                        AppUtils.reportException(
                            Exception(
                                "Unable to parse $contentLength",
                                e
                            )
                        )
                    }
                }
            } catch (e: NullPointerException) {
                Log.w(TAG, e)
            } catch (e: RuntimeException) {
                AppUtils.reportException(e)
                Log.w(TAG, e)
            }

            // Method 4: Handle redirects
            var location: String? = null
            try {
                location = connection.getHeaderField("Location")
            } catch (e: NullPointerException) {
                AppUtils.reportException(e)
                Log.w(TAG, e)
            } catch (e: IllegalStateException) {
                AppUtils.reportException(e)
                Log.w(TAG, e)
            }
            // Any non-empty Location creates a child, whatever the status code. The child is
            // resolved against the current URL, carries none of its parent's headers, and starts
            // with an empty type so that a type found below it can propagate up.
            if (!location.isNullOrEmpty()) {
                val newSrc = resolveUrl(urlS, location)
                val source = OtherSource(
                    otherSrc = newSrc,
                    mime = null,
                    fileSize = -1,
                    label = null,
                    isDirect = false,
                    startMs = -1,
                    endMs = -1,
                    headers = null
                )

                // Linked before probing, so propagateMimeType can reach this source from the child
                // during the recursive call.
                src.child = source
                source.parent = src

                // Recursively process redirect
                if (level < 10) {
                    // Runs inside this coroutine, so the caller waits for the whole chain to
                    // finish.
                    findMimeTypeAndOtherProperties(source, false, level + 1)
                }
            }
        } catch (e: ArrayIndexOutOfBoundsException) {
            Log.w(TAG, "Error getting content type for $urlS", e)
        } catch (e: IOException) {
            Log.w(TAG, "Unable to create url $urlS", e)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unable to create url $urlS", e)
        } finally {
            try {
                // Each hop disconnects its own connection after its recursive call has returned.
                connection?.disconnect()
            } catch (e: ArrayIndexOutOfBoundsException) {
                Log.w(TAG, e)
                AppUtils.reportException(e)
            }
        }

        mimeTypeFound
    }

    /**
     * Checks each top-level source and then its redirect chain, in list order; a miss is logged
     * and reported before null is returned.
     */
    fun findSource(url: String): OtherSource? {
        for (source in otherSources) {
            if (url == source.url) {
                return source
            }
            var osChild = source.child
            while (osChild != null) {
                if (url == osChild.url) {
                    return osChild
                }
                osChild = osChild.child
            }
        }
        Log.w(TAG, "Unable to find source for $otherSources source $url")
        AppUtils.reportException(Exception("Unable to find source for $url on sources $otherSources"))
        return null
    }

    fun getOtherSource(i: Int): OtherSource? {
        // An index at or past the end of the list gives null.
        return if (otherSourceList.size > i) otherSourceList[i] else null
    }

    fun addSource(
        otherSrc: String,
        mimeType: String?,
        fileSize: Long
    ): OtherSource? {
        // Leaves label, directness, start, end and headers at addOtherSource's defaults.
        return addOtherSource(otherSrc, mimeType, fileSize)
    }

    fun addOtherSource(
        otherSrc: String,
        mimeTypeParam: String? = null,
        fileSize: Long = -1,
        label: String? = null,
        isDirect: Boolean = false,
        start: Long = -1,
        end: Long = -1,
        headers: Map<String, String>? = null
    ): OtherSource? {
        // An empty URL adds nothing and returns null. When an equal source already exists, it is
        // not added again, the new object is returned instead of the stored one, and no probe
        // starts.
        if (otherSrc.isEmpty()) return null

        var mimeType = mimeTypeParam
        // Determine MIME type if needed
        if (needsMimeDetection(mimeType)) {
            // Try to determine from file extension
            val extension = StreamUtils.getExtension(otherSrc)

            // May give null, which is why m3u8 has a fallback below.
            mimeType = MediaUtils.getMimeType(extension)

            // Fallback for specific extensions
            if (mimeType == null && extension != null) {
                val lowerCaseExtension = extension.lowercase(Locale.ENGLISH)
                when (lowerCaseExtension) {
                    "m3u8" -> mimeType = "application/vnd.apple.mpegurl"
                }
            }
        } else {
            // Normalize MIME type
            val lower = mimeType?.lowercase(Locale.ENGLISH)
            // This type may be rewritten again by the HLS check below.
            if ("audio/x-mpegurl" == lower) {
                mimeType = "application/x-mpegurl"
            }
        }

        // Normalize HLS MIME types
        if (MediaUtils.isHlsMimeType(mimeType)) {
            mimeType = "application/vnd.apple.mpegurl"
        }

        val otherSource = OtherSource(otherSrc, mimeType, fileSize, label, isDirect, start, end, headers)
        if (!otherSourceList.contains(otherSource)) {
            otherSourceList.add(otherSource)

            // Start background MIME detection if needed
            // Checked again after the extension lookup, so a type resolved from the extension
            // avoids the network probe.
            if (needsMimeDetection(mimeType)) {
                // The scope is made for this call and not kept, so nothing here cancels the probe;
                // the probe moves itself onto the IO dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    findMimeTypeAndOtherProperties(otherSource, false, 0)
                }
            }
        }

        return otherSource
    }

    /**
     * Two videos are equal when their source lists have the same size and every source here is
     * also in the other; type, pageUrl, title and subtitles are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != WebVideo::class.java) return false

        val webVideo = other as WebVideo
        return if (otherSourceList.size != webVideo.otherSourceList.size) {
            false
        } else otherSourceList.all { source -> webVideo.otherSourceList.contains(source) }
    }

    override fun toString(): String {
        return "WebVideo{" +
                " otherSources=" + otherSourceList +
                ", addedTime=" + addedTime +
                '}'
    }

    companion object {
        private val TAG: String = WebVideo::class.java.name
        private val executor: ThreadPoolExecutor = ExecutorFactory.create(0, 5, 30L, TimeUnit.SECONDS, "webvideo")

        /**
         * The given headers are added first and any headers VideoProxyServlet has cached for the
         * URL second, so cached values win on the same key.
         */
        fun addHeaders(
            headers: Map<String, String>,
            otherSource: OtherSource
        ) {
            otherSource.addHeaders(headers)
            val otherHeaders = VideoProxyServlet.getCachedHeaders(otherSource.url)
            if (otherHeaders != null) {
                otherSource.addHeaders(otherHeaders)
            }
        }
    }

    init {
        if (!posterUrl.isNullOrEmpty()) {
            try {
                val path = URI(posterUrl).path

                if (path != null) {
                    if (!path.lowercase(Locale.ENGLISH).endsWith(".svg")) {
                        poster = posterUrl
                    }
                } else {
                    poster = posterUrl
                }
            } catch (e: URISyntaxException) {
                Log.w(TAG, "Unable to create uri for poster " + posterUrl, e)
            }
        }

        // Videos from globo.com pages are flagged
        if (pageUrl != null &&
            (pageUrl.contains("globo.com/", ignoreCase = true) || pageUrl.endsWith("globo.com", ignoreCase = true))
        ) {
            // Set when "globo.com/" appears anywhere in pageUrl or pageUrl ends in "globo.com",
            // ignoring case.
            isLoaded = true
        }

        this.title = title
        this.isLocalFile = isLocal
    }
}
