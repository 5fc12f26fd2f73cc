/*
 * Parses a small M3U file written to a temp file and checks groups from group-title and #EXTGRP,
 * tag stripping in names, logo and subtitle attributes, and channels outside groups. A second test
 * builds a group tree by hand and counts its channels and subgroups.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class M3uParserTest {
    @Test
    fun parsesGroupsLogosSubtitlesAndBase85Lines() {
        val file = File.createTempFile("list", ".m3u")
        file.writeText("""
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://example.com/news.png" group-title="News",News One [HD] [/HD]
            http://example.com/news1.m3u8
            #EXTINF:-1 subtitles="http://example.com/subs.vtt",Movie
            http://example.com/movie.mp4
            #EXTGRP:Sports
            #EXTINF:-1 tvg-name="Sport One",Sport 1
            rtmp://example.com/live
            #EXTINF:broken
            not a url line
            XmoUNIxjC}cwudDY-KKEZ*4DPI5jSGb0B4SbaG(
        """.trimIndent())
        // The third argument is the key under which extra item attributes are stored, as the
        // subtitles check below shows.
        val playlist = M3uParser().parse(file, Charsets.UTF_8, "seed")

        assertEquals(listOf("News", "Sports"), playlist.getGroups().map { it.name })
        val news = playlist.getGroups()[0].getAllChannels().single()
        // The [HD] [/HD] markers are stripped from the display name.
        assertEquals("News One", news.name)
        assertEquals("http://example.com/news.png", news.getLogoAsUrlString())
        assertEquals(playlist.getGroups()[0], news.getGroup())
        assertEquals("Sport 1", playlist.getGroups()[1].getAllChannels().single().name)

        // Channels without a group come back from getChannels; the first two are the movie and the
        // one from the final line.
        val (movie, encoded) = playlist.getChannels()
        assertEquals(listOf(ItemAttribute("seed", "http://example.com/subs.vtt")), movie.attributes)
        assertEquals("http://example.com/b85.ts", encoded.url)
        // The final line gives a channel with the asserted URL and no name.
        assertNull(encoded.name)
        file.delete()
    }

    @Test
    fun groupsNestAndCountTheirChannels() {
        val playlist = M3uPlaylist(null)
        val group = playlist.findGroup(" Films ")!!
        val sub = group.addGroup("Drama")
        // Adding "Drama " returns the existing subgroup, so a trailing space does not make a new
        // one.
        assertEquals(sub, group.addGroup("Drama "))
        sub.addChannel(Channel("A", "http://a", playlist, ItemPosition(1), null, null))
        group.addChannel(Channel("B", "http://b", playlist, ItemPosition(2), null, null))
        // Children keep insertion order: the subgroup, then the group's own channel.
        assertEquals(listOf<ListItem>(sub, group.getAllChannels()[0]), group.getChildren())
        // The total includes channel A of the subgroup, giving 2, while the own count is 1.
        assertEquals(2, group.getAllChannelCount())
        assertEquals(1, group.getOwnChannelCount())
        assertEquals(1, group.getAllGroupCount())
    }
}
