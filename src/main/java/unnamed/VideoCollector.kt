/*
 * Keeps a process-wide registry of web videos, split into videos seen through the proxy and videos
 * found on pages, with page videos grouped under Tag objects so one page's videos can be dropped
 * at once. Public add and clear calls hand their work to ActivityUtils.runInBackground, while the
 * query methods assert they already run on a background thread. New videos are stripped of blocked
 * sources and merged with equal stored videos, and their HLS sources are queued on a serial
 * executor that fetches master playlists. Variant results are then applied on the main thread,
 * where child and auth playlist sources are pruned and sized variants are attached to the parent
 * video. Listeners are notified after proxy adds, new page videos and tag clears, but not after
 * size updates or variant results.
 */
package unnamed

import android.text.TextUtils
import android.util.Log
import androidx.annotation.UiThread
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.AbstractMap.SimpleEntry
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * This class keeps track of the videos that the proxy has and the videos available from pages
 * and offers a tag based system so we can clear the videos for pages
 */
class VideoCollector private constructor() {

    /**
     * Callback with no arguments, run by notifyListeners on whichever thread calls it.
     */
    fun interface Listener {
        fun onChanged()
    }

    /**
     * Tag does not override equals, so it compares by identity: only the same instance finds its
     * page list. time is compared with each proxy video's addedTime in getProxyVideosForTime, and
     * identifier is what findTagByIdentifier matches on.
     */
    class Tag(val time: Long) {
        val identifier: String = UrlEncoder.randomString(16)
        var active = false
    }

    /**
     * Background adds and clears notify while the UI thread adds or removes listeners, so
     * notifying iterates a snapshot.
     */
    private val listeners: MutableList<Listener> = CopyOnWriteArrayList()

    /**
     * Each value list is itself synchronized and holds the newest page video at index 0.
     */
    private val pageVideosByTag: MutableMap<Tag, MutableList<WebVideo>> =
        Collections.synchronizedMap(HashMap())

    /**
     * Re-sorted by addedTime, newest first, after every insert; getProxyVideosForTime depends on
     * that order to stop early.
     */
    private val proxyVideos: MutableList<WebVideo> = Collections.synchronizedList(ArrayList())

    /**
     * Filled by addTag and emptied by clearTag. findTagByIdentifier searches only this list, so a
     * tag that was never added cannot be found, even if videos were stored under it.
     */
    private val tags: MutableList<Tag> = Collections.synchronizedList(ArrayList())

    /**
     * This holds variant keys of playlists that have no resolution. Sources with these URLs are
     * removed wherever they are found. Entries are never removed in this class. The fetches add
     * to it while the background and main threads read it.
     */
    private val childM3u8Urls: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun addTag(tag: Tag) {
        ActivityUtils.runInBackground {
            addTagOn(tag)
        }
    }


    fun addProxyVideo(video: WebVideo) {
        ActivityUtils.runInBackground {
            addVideoToProxy(video)
        }

    }

    fun addVideos(tag: Tag, videos: List<WebVideo>) {
        ActivityUtils.runInBackground {
            addVideosToTag(tag, videos)
        }
    }

    /**
     * Wraps the single video in a fixed-size list and takes the same path as addVideos.
     */
    fun addVideoToTag(tag: Tag, video: WebVideo) {
        addVideos(tag, Arrays.asList(video))
    }

    @UiThread
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @UiThread
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * A null tag gives false. A tag with a non-empty page list gives true without looking at the
     * proxy; otherwise the result is whether any proxy video was added at or after tag.time.
     */
    fun hasVideosForTag(tag: Tag?): Boolean {
        ActivityUtils.assertBackgroundThread()

        if (tag == null) {
            return false
        }
        val videosForTag = pageVideosByTag[tag]
        if (!videosForTag.isNullOrEmpty()) {
            if (AppConfig.isDebug()) {
                Log.i(TAG, "Got videos ${videosForTag.size} on page for tag ${tag.identifier}")
            }
            return true
        }
        val proxyVideosForTime = getProxyVideosForTime(tag)
        if (AppConfig.isDebug()) {
            Log.i(
                TAG,
                "Got videos ${proxyVideosForTime.isNotEmpty()} on proxy for tag ${tag.identifier} with time ${tag.time}"
            )
        }
        return proxyVideosForTime.isNotEmpty()
    }

    /**
     * The videos available via the proxy
     *
     * @return list of videos available via the proxy
     */
    fun getProxyVideos(): List<WebVideo> {
        ActivityUtils.assertBackgroundThread()
        // A read-only view rather than a copy, so later adds, removals and re-sorting show through
        // it.
        return Collections.unmodifiableList(proxyVideos)
    }

    fun getVideosForTag(tag: Tag): List<WebVideo> {
        ActivityUtils.assertBackgroundThread()
        // A tag with no stored list yields a new empty list; otherwise a read-only view of the
        // live list.
        return pageVideosByTag[tag]?.let {
            Collections.unmodifiableList(it)
        } ?: ArrayList()

    }

    fun clearTag(tag: Tag) {
        ActivityUtils.runInBackground {
            removeTagOn(tag)
        }
    }

    /**
     * Sets the size only on sources whose fileSize is still negative and whose URL equals
     * requestUrl exactly, so a known size is never overwritten. Proxy and page videos are both
     * searched, and listeners are not notified.
     */
    fun updateSourceSize(requestUrl: String, contentLength: Long) {
        ActivityUtils.runInBackground {
            for (video in combineVideos()) {
                for (source in video.otherSources) {
                    if (source.fileSize < 0 && requestUrl == source.url) {
                        source.fileSize = contentLength
                    }
                }
            }
        }
    }

    fun findTagByIdentifier(tagIdentifier: String): Tag? {
        return tags.find {
            it.identifier == tagIdentifier
        }
    }

    /**
     * Each listener runs synchronously on the calling thread. The copy-on-write list gives a
     * snapshot, so a listener removed during notification may still be called this round.
     */
    fun notifyListeners() {
        listeners.forEach { it.onChanged() }
    }

    private fun addTagOn(tag: Tag) {
        tags.add(tag)
    }

    /**
     * An equal video already in the proxy list only gets its addedTime and headers refreshed. An
     * equal video already stored under some tag receives the new headers, and the proxy list stays
     * unchanged. The finally block makes listeners hear about every attempt, including these early
     * returns and the fully blocked case.
     */
    private fun addVideoToProxy(video: WebVideo) {
        try {
            if (debugEnabled) {
                Log.i(TAG, "Adding videos for proxy with time ${video.addedTime}")
            }

            // Sameness here is WebVideo's equals, not identity.
            if (proxyVideos.contains(video)) {
                val indexOfOldVideo = proxyVideos.indexOf(video)
                // contains, indexOf and get each take the lock separately, so the list can change
                // between them; the range check keeps the get inside the current size.
                if (indexOfOldVideo >= 0 && indexOfOldVideo < proxyVideos.size) {
                    val oldVideo = proxyVideos[indexOfOldVideo]
                    // Update time
                    oldVideo.addedTime = video.addedTime
                    //Update headers just in case
                    oldVideo.otherSources.forEach { vs ->
                        video.findSource(vs.url)?.let {
                            // Headers are merged only into stored sources that the new video also
                            // has; sources that are new in this video are not added.
                            vs.addHeaders(it.allHeaders())
                        }
                    }
                }
                //Do not add videos twice
                return
            } else {
                //Check if it is a master playlist
                checkM3u8Sources(null, video)

                // HLS checks were already queued, with a null tag, before this loop decides where
                // the video belongs. The return inside forEach leaves addVideoToProxy itself
                // because forEach is inline, and the finally block still notifies.
                pageVideosByTag.values.forEach { sameList ->
                    val indexOfOldVideo = sameList.indexOf(video)

                    if (indexOfOldVideo >= 0) {
                        sameList[indexOfOldVideo].otherSources.forEach { vs ->
                            video.findSource(vs.url)?.let {
                                vs.addHeaders(it.allHeaders())
                            }
                        }
                        return
                    } else if (debugEnabled) {
                        Log.i(TAG, "Video not contained $video")
                        sameList.forEach {
                            Log.i(TAG, "Video is $it")
                        }
                    }
                }
            }

            // A video whose every source was blocked is not stored.
            if (filterBlockedSources(video)) {
                return
            }

            // Example: with stored times 300 and 100, adding 200 gives 300, 200, 100 after the
            // sort.
            proxyVideos.add(video)
            // Newest videos first
            Collections.sort(proxyVideos) { v1, v2 ->
                TimeComparator.instance.invoke(v1, v2)
            }
        } finally {
            notifyListeners()
        }

    }

    /**
     * Creates the tag's list on first use. New videos go in at index 0, so later arrivals come
     * first. A video equal to a stored one instead updates the stored sources equal to its own,
     * copying start and end only when they are positive and merging headers.
     */
    private fun addVideosToTag(tag: Tag, videos: List<WebVideo>) {
        if (AppConfig.isDebug()) {
            Log.i(TAG, "Adding videos to tag ${tag.identifier} with time ${tag.time}")
        }
        var videosContainer = pageVideosByTag[tag]
        if (videosContainer == null) {
            videosContainer = Collections.synchronizedList(arrayListOf())
            pageVideosByTag[tag] = videosContainer
        }
        videosContainer?.let { videosForTag ->
            var notify = false
            videos.forEach { videoFromSite ->
                if (filterBlockedSources(videoFromSite)) {
                    return@forEach
                }
                if (!videosForTag.contains(videoFromSite)) {
                    videosForTag.add(0, videoFromSite)
                    notify = true
                } else {
                    //Try to find update for headers
                    videosForTag.forEach { storedVideo ->
                        if (storedVideo == videoFromSite) {
                            storedVideo.otherSources.forEach { storedSource ->
                                videoFromSite.otherSources.forEach { siteSource ->
                                    if (storedSource == siteSource) {
                                        // Zero or negative values in the new source count as
                                        // unset, so a stored start of 5 is kept when the site
                                        // reports 0.
                                        if (siteSource.start > 0) {
                                            storedSource.start = siteSource.start
                                        }
                                        if (siteSource.end > 0) {
                                            storedSource.end = siteSource.end
                                        }
                                        storedSource.addHeaders(siteSource.allHeaders())
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This runs only when at least one new video was stored. The whole input list,
            // including duplicates and blocked videos, is then passed on for HLS checks under this
            // tag.
            if (notify) {
                notifyListeners()
                checkM3u8Sources(tag, *videos.toTypedArray())
            }
        }
    }

    /**
     * Checks if this video contains master playlists.
     * If it does, it downloads them and removes sources from the video
     * and adds child video sources.
     * The child videos are added to a task in the background.
     */
    private fun checkM3u8Sources(tag: Tag?, vararg video: WebVideo) {
        //check if there is a master playlist
        video.forEach { webVideo ->
            val sourcesToCheck = hashMapOf<WebVideo.OtherSource, WebVideo>()
            // The sources are copied because removeOtherSource may run while they are being iterated.
            ArrayList(webVideo.otherSources).forEach { source ->
                if (MediaUtils.isHls(source.mimeType, source.url)) {
                    // A URL already recorded as a variant without resolution is dropped at once,
                    // without a fetch.
                    if (childM3u8Urls.contains(source.url)) {
                        Log.i(TAG, "Removing child m3u8")
                        //No need to check children
                        webVideo.removeOtherSource(source)
                    } else if (source.url.isDailymotionAuthUrl()) {
                        Log.i(TAG, "Removing m3u8 ${source.url}")
                        webVideo.removeOtherSource(source)
                    } else if (!source.url.startsWith("/")) {
                        // Relative URLs starting with "/" are neither removed nor fetched; every
                        // other HLS source is collected with its owning video.
                        sourcesToCheck[source] = webVideo
                    }
                }
            }

            // One executor task per video that has something to fetch. Map keys follow
            // OtherSource's equals and hashCode, so equal sources collapse into one entry.
            if (sourcesToCheck.isNotEmpty()) {
                serialExecutor.execute {
                    searchMasterPlaylists(sourcesToCheck, tag)
                }
            }
        }
    }

    /**
     * Go through the sources and check if we can find a master playlist with quality links.
     * If so, add the child playlists.
     */
    private fun searchMasterPlaylists(videosBySource: Map<WebVideo.OtherSource, WebVideo>, tag: Tag?) {
        Log.i(TAG, "Search var")
        var fetchFailed = false
        // Maps each sized variant key to the video and parent source it came from; a key seen
        // twice keeps the last parent.
        val newHeaderM3u8 =
            hashMapOf<String, SimpleEntry<WebVideo, WebVideo.OtherSource>>()
        val variants = arrayListOf<HlsMultivariantPlaylist.Variant>()
        for (source in videosBySource.keys) {
            // Used both as the parsing base and for the database entries; it may be null, as the
            // later null-safe call shows.
            val parentKey = UrlUtils.baseKey(source.url)
            try {
                // The playlist is fetched through the proxy URL built with the source's headers,
                // and the same headers are also sent with the request.
                val proxyUrl = ProxyServlet.buildUrl(source.url, source.allHeaders(), false, null)
                val response = CookieUtils.executeRequest(
                    proxyUrl,
                    source.allHeaders(),
                    "GET",
                    null,
                    false
                )
                if (response != null && response.isSuccessful) {
                    val stream = response.body?.byteStream()
                    if (stream != null) {
                        // use closes the body stream after parsing, whatever the result; the
                        // response is closed explicitly only on the unsuccessful path.
                        val hlsPlaylist = stream.use { HlsPlaylistParser.parse(parentKey, it) }
                        if (hlsPlaylist is HlsMultivariantPlaylist) {
                            if (hlsPlaylist.variants.size >= 1) {
                                // The parent key is recorded with -1 sizes and a true flag once
                                // the playlist has at least one variant.
                                BrowserDatabase.addVideoSize(parentKey, -1, -1, true)
                            }
                            val hasAudioOnly = !hlsPlaylist.audios.isNullOrEmpty()
                            // When the setting is on and the playlist declares audio renditions,
                            // this source's variants are skipped: none are sized, mapped or marked
                            // as children.
                            if (AppSettings.shouldIgnoreVariants() && hasAudioOnly) {
                                Log.w(TAG, "Ignoring variants")
                                continue
                            }
                            variants.addAll(hlsPlaylist.variants)
                            //Cast the variants
                            for (variant in hlsPlaylist.variants) {
                                val parsedKey = UrlUtils.variantKey(variant.url.toString())
                                // Only variants with a format whose width and height are both
                                // known become new sources. A variant with no format, or with
                                // either value at -1, goes into childM3u8Urls, so matching sources
                                // are pruned everywhere.
                                if (variant.format != null && variant.format!!.height != -1
                                    && variant.format!!.width != -1
                                ) {
                                    BrowserDatabase.addVideoSize(
                                        parsedKey,
                                        variant.format!!.width,
                                        variant.format!!.height,
                                        false
                                    )
                                    newHeaderM3u8[parsedKey] =
                                        SimpleEntry(videosBySource[source], source)
                                } else {
                                    childM3u8Urls.add(parsedKey)
                                }
                            }
                        }
                    }
                } else {
                    response?.close()
                }
            } catch (e: IOException) {
                // A failed fetch marks the parent key as bad. fetchFailed makes the cleanup
                // still run even when nothing was parsed.
                Log.w(TAG, e)
                parentKey?.let { BrowserDatabase.addBadVideo(it) }
                fetchFailed = true
            }
        }
        // childM3u8Urls keeps entries from earlier runs, so once any child has been recorded, this
        // condition holds on every later search.
        if (childM3u8Urls.isNotEmpty() || newHeaderM3u8.isNotEmpty() || fetchFailed) {
            applyVariantResults(newHeaderM3u8, tag)
        }
    }

    /**
     * Adds the variants and cleans up no longer needed normal playlists
     *
     * @param newHeaderM3u8 new m3u8 to add with specific headers, key is child url
     */
    private fun applyVariantResults(
        newHeaderM3u8: Map<String, Map.Entry<WebVideo, WebVideo.OtherSource>>,
        tag: Tag?
    ) {
        // Pruning and adding sources both happen on the main thread, and listeners are not
        // notified afterwards.
        ActivityUtils.runOnMainThread {
            //Clean proxy videos
            //proxyVideos is synchronized, but iteration needs synchronized as well
            ArrayList(proxyVideos).forEach { video ->
                ArrayList(video.otherSources).forEach { s ->
                    if (childM3u8Urls.contains(s.url)) {
                        Log.i(TAG, "Removing child m3u8")
                        video.removeOtherSource(s)
                        // A video whose last source was removed is dropped from the proxy list.
                        if (video.otherSources.isEmpty()) {
                            proxyVideos.remove(video)
                        }
                    } else if (s.url.isDailymotionAuthUrl()) {
                        Log.i(TAG, "Removing m3u8 ${s.url}")
                        video.removeOtherSource(s)
                        if (video.otherSources.isEmpty()) {
                            proxyVideos.remove(video)
                        }
                    }
                }
            }

            //Clean page videos

            //pageVideosByTag is synchronized making a copy to iterate is fine
            val pageVideosCopy = HashMap(pageVideosByTag)
            // Iterates copies of the map and of each list, but removes from the live list found by
            // a fresh lookup, so a tag cleared in the meantime is passed over by the null-safe
            // call.
            pageVideosCopy.keys.forEach { wvTag ->
                pageVideosCopy[wvTag]?.let { list ->

                    //Ensure list is not updated by adding a web video when we iterate
                    val listCopy = ArrayList(list)
                    listCopy.forEach { video ->
                        //Make a copy of the sources to avoid ConcurrentModificationException
                        val sourcesCopy = ArrayList(video.otherSources)
                        sourcesCopy.forEach { s ->
                            if (childM3u8Urls.contains(s.url)) {
                                Log.i(TAG, "Removing child m3u8")
                                video.removeOtherSource(s)
                                if (video.otherSources.isEmpty()) {
                                    pageVideosByTag[wvTag]?.remove(video)
                                }
                            } else if (s.url.isDailymotionAuthUrl()) {
                                Log.i(TAG, "Removing m3u8 ${s.url}")
                                video.removeOtherSource(s)
                                if (video.otherSources.isEmpty()) {
                                    pageVideosByTag[wvTag]?.remove(video)
                                }
                            }
                        }
                    }
                }
            }
            newHeaderM3u8.keys.forEach {
                newHeaderM3u8[it]?.let { entry ->
                    val parentSource = entry.value
                    // Each sized variant becomes a new HLS source on the parent video, with
                    // unknown size and the parent's label and headers. Start and end are divided
                    // by 1000, so a parent start of 5000 is passed as 5.
                    entry.key.addOtherSource(
                        it,
                        "application/x-mpegurl",
                        -1L,
                        parentSource.label,
                        false,
                        parentSource.start / 1000,
                        parentSource.end / 1000,
                        parentSource.allHeaders()
                    )
                }
            }
        }

    }

    /**
     * Removes blocked sources from the video and applies cached headers to the others
     *
     * @param video web video to check
     * @return true if all the sources are gone
     */
    private fun filterBlockedSources(video: WebVideo): Boolean {
        //Check the links
        video.otherSources.toTypedArray().forEach { source ->
            val url = source.url.lowercase(Locale.ROOT)
            // Checks a fixed set of host and path patterns against the lowercased URL; a matching
            // source is removed from the video.
            if ((
                        (url.contains("oload.") || url.contains("openload.") || url.contains("oloadcdn."))
                                && ((url.contains("/embed/") || url.contains("/f"))) && url.endsWith(".mp4")
                        )
                || ((url.contains("streamango."))
                        && ((url.startsWith("/embed/") && url.endsWith(".mp4")) || url.contains("f/")) && url.endsWith(
                    "_mp4"
                ))
                || (url.contains("fruithosted.") && url.contains("/dash/") && url.endsWith(".mp4"))
                || url == "http://videojs.com/html5-video-support/"
            ) {
                video.removeOtherSource(source)
            }

            // Cached headers from VideoProxyServlet are applied to every source checked, including
            // one just removed.
            VideoProxyServlet.getCachedHeaders(source.url)?.let {
                WebVideo.addHeaders(it, source)
            }
        }

        // true means nothing is left to store; a video that arrived with no sources also gives
        // true.
        return video.otherSources.isEmpty()
    }

    private fun removeTagOn(tag: Tag) {
        // Removes the tag and all of its page videos, keeps the proxy videos, and notifies even
        // when the tag was unknown.
        tags.remove(tag)
        pageVideosByTag.remove(tag)

        if (AppConfig.isDebug()) {
            Log.i(TAG, "Clearing videos for ${tag.identifier}")
        }
        notifyListeners()
    }

    /**
     * True only for a non-empty string that contains the host in the check below, is marked bad in
     * BrowserDatabase, parses as a URL and has a query starting with auth=. For example, a query
     * of auth=abc&x=1 gives true, and x=1&auth=abc gives false.
     */
    private fun String.isDailymotionAuthUrl(): Boolean {
        if (TextUtils.isEmpty(this)) {
            return false
        }

        val isBadUrl = BrowserDatabase.isBadVideo(this)
        if (!this.contains("dailymotion.com") || !isBadUrl) {
            // If url is not to dailymotion or is a good video, no need to check all this
            return false
        }

        try {
            // A malformed string is logged and gives false.
            val url = URL(this)
            val query = url.query
            if (query != null && query.startsWith("auth=")) {
                return true
            }
        } catch (e: MalformedURLException) {
            Log.w(TAG, e)
        }
        return false
    }

    @UiThread
    private fun combineVideos(): List<WebVideo> {
        // Proxy videos first, then every tag's page videos; a video stored in both places appears
        // twice.
        return getProxyVideos() + getAllPageVideos()
    }

    @UiThread
    private fun getAllPageVideos(): List<WebVideo> {
        // Builds a new list, so the result is a snapshot of the page lists taken at call time,
        // unlike getProxyVideos.
        val videos = mutableListOf<WebVideo>()
        pageVideosByTag.values.forEach { list ->
            videos.addAll(list)
        }
        return Collections.unmodifiableList(videos)
    }


    /**
     * Orders by addedTime, descending. Example: comparing 300 with 100 computes
     * 100.compareTo(300), which is negative, so the video at 300 sorts first.
     */
    private class TimeComparator : Function2<WebVideo, WebVideo, Int> {
        companion object {
            val instance = TimeComparator()
        }

        override fun invoke(v1: WebVideo, v2: WebVideo): Int {
            return v2.addedTime.compareTo(v1.addedTime)
        }

    }

    companion object {
        private val TAG: String = VideoCollector::class.java.simpleName
        /**
         * Shared by every VideoCollector; master playlist searches are queued here.
         */
        private val serialExecutor = SerialExecutor()

        /**
         * Read once when the companion is initialised, whereas the other debug checks call
         * AppConfig.isDebug each time.
         */
        private val debugEnabled = AppConfig.isDebug()

        /**
         * The single instance, since the constructor is private.
         */
        val instance = VideoCollector()
    }

    /**
     * Depends on proxyVideos being sorted newest first: it collects from the front and stops at
     * the first video older than tag.time. Example: times 300, 200 and 100 with tag.time 200 give
     * the videos at 300 and 200. An empty list gives an empty result.
     */
    fun getProxyVideosForTime(tag: Tag): List<WebVideo> {
        ActivityUtils.assertBackgroundThread()

        val time = tag.time
        val videos = ArrayList<WebVideo>()
        for (video in proxyVideos) {
            if (video.addedTime < time) {
                //The list is ordered
                break
            }
            videos.add(video)
        }
        return videos
    }

}
