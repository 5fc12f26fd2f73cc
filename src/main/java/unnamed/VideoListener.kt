package unnamed

import androidx.appcompat.widget.AppCompatImageView
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter

/**
 * The host of the local videos list: plays, queues or opens the video tapped. The adapter, when
 * set, wraps the list's adapter and maps its rows back to the list's.
 */
interface VideoListener {
    val adapter: MaxRecyclerAdapter?
    fun play(webVideo: WebVideo, path: String, poster: AppCompatImageView)
    fun addToQueue(webVideo: WebVideo, path: String)
    fun openWith(webVideo: WebVideo, source: WebVideo.OtherSource)
}
