/*
 * Checks, under Robolectric, how MediaInfo.MediaType is picked from a MIME type or a URL and
 * turned into a player command, how MediaInfo merges headers, and the MIME, extension,
 * content-length and subtitle-URL rules of MediaUtils and StreamUtils.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaInfoTest {
    @Test
    fun typeComesFromMimeThenUrlAndGivesThePlayerCommand() {
        // The MIME type outranks the URL, and its case is ignored: "Audio/MPEG" gives AUDIO even
        // though the path ends in .mp4.
        assertEquals(MediaInfo.MediaType.AUDIO, MediaInfo.MediaType.fromMimeOrUrl("Audio/MPEG", "http://x/a.mp4"))
        assertEquals(MediaInfo.MediaType.IMAGE, MediaInfo.MediaType.fromMimeOrUrl(null, "http://x/photo.JPG?s=1"))
        // With no MIME type and no extension, the type falls back to VIDEO.
        assertEquals(MediaInfo.MediaType.VIDEO, MediaInfo.MediaType.fromMimeOrUrl(null, "http://x/stream"))
        val image = MediaInfo("http://x/p.png", "image/png", MediaInfo.MediaType.fromName("image"), "t", null, null, null, null)
        assertEquals("MediaPlayer.Display.Image", MediaInfo.MediaType.getPlayerCommand(image))
        image.addHeaders(mapOf("Referer" to "a"))
        // Header names match without regard to case: the second map replaces the value, but the
        // first spelling, Referer, is kept.
        image.addHeaders(mapOf("referer" to "b"))
        assertEquals(mapOf("Referer" to "b"), image.headers)
    }

    @Test
    fun mimeAndExtensionRules() {
        assertTrue(MediaUtils.isHls(null, "http://x/master.m3u8?token=1"))
        assertTrue(MediaUtils.isHls("application/vnd.apple.mpegurl", null))
        assertFalse(MediaUtils.isHls(null, "http://x/movie.mp4"))
        assertTrue(MediaUtils.isPlaylistMimeType("application/dash+xml"))
        assertTrue(MediaUtils.isVideoFile("mkv"))
        assertTrue(MediaUtils.isSrtOrVttFile("http://x/subs.VTT"))
        assertEquals(-1L, MediaUtils.parseContentLength("abc"))
        // The extension is lowercased and the fragment is dropped before it is read.
        assertEquals("ts", StreamUtils.getExtension("http://x/seg.TS#frag"))
        assertEquals("http://s/a.srt", MediaUtils.extractSubtitleUrl("http://x/v.mp4?linksub=http://s/a.srt"))
    }
}
