package unnamed

import android.content.Context

/**
 * Keeps the subtitle of the media on the device ready on the local server: refresh converts the
 * media's subtitle to WebVTT and SRT there and tells the listener their addresses.
 */
class SubtitleSession private constructor() {
    interface Listener {
        fun onError(throwable: Throwable?)
        fun getMediaInfo(): MediaInfo?
        fun onResult(vttUrl: String?, srtUrl: String?, skipInit: Boolean)
    }

    fun refresh(context: Context, listener: Listener) {
        val url = listener.getMediaInfo()?.subtitle?.url
        if (url == null || url.contains("/subtitle/")) {
            listener.onResult(url, url, true)
            return
        }
        ActivityUtils.runInBackground {
            try {
                val vtt = SubtitleFetcher.fetch(url, null, true, false, true)
                val srt = SubtitleFetcher.fetch(url, null, false, true, true)
                ActivityUtils.runOnUiThread { listener.onResult(vtt, srt, false) }
            } catch (e: Exception) {
                ActivityUtils.runOnUiThread { listener.onError(e) }
            }
        }
    }

    companion object {
        private val instance = SubtitleSession()

        @JvmStatic
        fun getInstance(): SubtitleSession = instance
    }
}
