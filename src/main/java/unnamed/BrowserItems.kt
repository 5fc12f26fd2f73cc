/*
 * Plain holders for rows the browser store reads and writes. The data classes get equals, hashCode
 * and copy from their constructor properties, so two rows with the same fields compare equal.
 * WebViewRecord and WebViewState are ordinary classes, so they compare by identity, which also
 * means their saved byte arrays are never compared by content.
 */
package unnamed

/** Rows of the browser store (BrowserDatabase). */
data class HistoryItem(val id: Long, val url: String, val title: String?, val date: Long)

/**
 * The two-argument constructor fills id and all three numbers with 0, so such a row differs from
 * any stored row of the same URL and title.
 */
data class MostVisited(val id: Long, val url: String, val title: String?, val count: Int, val added: Long, val updated: Long) {
    /** A visit not stored yet: BrowserDatabase.addMostVisited counts it. */
    constructor(url: String, title: String?) : this(0, url, title, 0, 0, 0)
}

data class Bookmark(val id: Long, val title: String?, val address: String?)

data class UserAgent(val id: Long, val name: String, val userAgent: String, val custom: Boolean)

data class IptvList(val id: Long, val address: String?, val displayName: String?)

/**
 * Has the same fields as PlayHistoryItem except the playback ones (lastPlayed, position, duration,
 * forceAdaptive), so the two types cannot be used in place of each other.
 */
data class QueueItem(val title: String?, val id: Long, val address: String?, val smallPosterUrl: String?,
                     val backgroundUrl: String?, val localFile: String?, val groupTitle: String?,
                     val videoSize: BrowserDatabase.VideoSize?, val webPageAddress: String?, val userAgent: String?,
                     val referrer: String?, val originHeader: String?, val secureURI: Boolean)

/**
 * Adds lastPlayed, position, duration and forceAdaptive to the fields of a QueueItem.
 */
data class PlayHistoryItem(val title: String?, val id: Long, val address: String?, val smallPosterUrl: String?,
                           val backgroundUrl: String?, val localFile: String?, val groupTitle: String?, val lastPlayed: Long,
                           val position: Int, val duration: Int, val videoSize: BrowserDatabase.VideoSize?,
                           val webPageAddress: String?, val forceAdaptive: Boolean, val userAgent: String?,
                           val referrer: String?, val originHeader: String?, val secureURI: Boolean)

/** A browser tab to save: its URL and its saved WebView state. */
class WebViewRecord(val url: String?, val data: ByteArray?, val isSelected: Boolean)

/** A saved browser tab as read back. */
class WebViewState(val id: Int, val url: String?, val data: ByteArray?, val selected: Boolean)
