package unnamed

import android.net.Uri
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import java.io.InputStream

/** Reads an HLS playlist with ExoPlayer's parser; relative addresses resolve against the base key. */
object HlsPlaylistParser {
    @JvmStatic
    fun parse(baseKey: String?, stream: InputStream): HlsPlaylist =
        com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser().parse(Uri.parse(baseKey ?: ""), stream)
}
