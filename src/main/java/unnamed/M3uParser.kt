/*
 * Reads an M3U playlist file line by line and builds an M3uPlaylist of Channel items. Each
 * trimmed, non-empty line is tried against the patterns from createPatterns in order, and the
 * first handler that reports success ends the search for that line. EXTINF and EXTGRP lines only
 * record a pending entry or group in the fields. A following URL line turns them into a Channel
 * and clears them, so the order of lines decides which title, logo and group a URL gets. parse
 * must run first because it initializes the lateinit playlist and container.
 */
package unnamed

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.regex.Pattern

class M3uParser {
    companion object {
        private val TAG: String = M3uParser::class.java.simpleName
        /**
         * Captures key="value" pairs, and the key group also takes the spaces before it, hence the
         * later trim: ` tvg-logo="a.png" group-title="News"` gives (tvg-logo, a.png) and
         * (group-title, News).
         */
        private val ATTRIBUTE_PATTERN: Pattern = Pattern.compile("([^=]+)=\"([^\"]*)\"")
        /**
         * Group 1 is the tag word, so "[B]" and "[/B]" both give B, which lets removeDuplicateTags
         * pair opening and closing tags.
         */
        private val TAG_PATTERN: Pattern = Pattern.compile("\\[(?:/)?(\\w+)((?:\\s+)(\\w+))?\\]")
    }

    private lateinit var currentPlaylistItemContainer: GroupParent
    private lateinit var playlist: M3uPlaylist
    private var currentGroup: GroupTitle? = null
    private var currentEntry: EntryBuilder? = null

    /**
     * Each call replaces the playlist, but a currentEntry or currentGroup still pending from an
     * earlier call is kept.
     */
    fun parse(file: File, charset: Charset, seed: String?): M3uPlaylist {
        playlist = M3uPlaylist(seed).also { currentPlaylistItemContainer = it }
        val list = createPatterns()
        parseFile(file, charset, list)
        return playlist
    }

    private fun createPatterns(): List<LinePattern> {
        // The duration is skipped, and the greedy first group splits at the last comma:
        // `#EXTINF:-1 tvg-name="A",News` gives attributes ` tvg-name="A"` and title News, while a
        // title containing a comma loses the part before its last comma to the attributes.
        val infPattern = LinePattern("#?\\s*EXTINF:(?:\\s*[-]*\\s*\\d*)(.*),(.+)", { lineNumber, matcher ->
            parseExtInf(lineNumber, matcher.group(1) ?: "", matcher.group(2) ?: "")
        }, false)
        // Only this pattern is flagged for the decoded retry in parseFile, and it passes the whole
        // match on as the URL.
        val urlPattern = LinePattern("(?i:http|https|mms|mmsh|rtmp|rtsp|udp):(?:.+)", { lineNumber, matcher ->
            handleUrl(lineNumber, matcher.groupValue(0))
        }, true)
        val groupPattern = LinePattern("#EXTGRP:(.+)", { _, matcher ->
            parseGroupTitle(matcher.groupValue(1))
        }, false)
        return ArrayList<LinePattern>().apply {
            add(infPattern)
            add(urlPattern)
            add(groupPattern)
        }
    }

    /**
     * Runs right after parseExtInf sets currentEntry. A group-title here overrides an earlier
     * EXTGRP group, tvg-name fills the name only when the title was blank, and other keys are
     * ignored.
     */
    private fun parseAttributes(input: String) {
        if (input.isNotBlank()) {
            val matcher = ATTRIBUTE_PATTERN.matcher(input.trim())
            while (matcher.find()) {
                val key = matcher.groupValue(1).trim()
                val value = matcher.groupValue(2).trim()
                when {
                    key.equals("group-title", ignoreCase = true) ->
                        currentGroup = GroupTitle.newInstance(value)
                    key.equals("tvg-logo", ignoreCase = true) ->
                        currentEntry?.logo = value
                    key.equals("subtitles", ignoreCase = true)
                            || key.equals("subtitle", ignoreCase = true) ->
                        currentEntry?.subtitles = value
                    key.equals("tvg-name", ignoreCase = true) -> {
                        if (currentEntry?.name.isNullOrBlank()) {
                            currentEntry?.name = value
                        }
                    }
                }
            }
        }
    }

    private fun parseGroupTitle(title: String) {
        currentGroup = GroupTitle.newInstance(title.trim())
    }

    private fun parseExtInf(lineNumber: Int, attrs: String, title: String) {
        val t = removeDuplicateTags(title.trim())
        currentEntry = EntryBuilder.newInstance(lineNumber, t)
        parseAttributes(attrs)
    }

    private fun parseFile(file: File, charset: Charset, patterns: List<LinePattern>) {
        BufferedReader(InputStreamReader(FileInputStream(file), charset)).use {
            var line = it.readLine()
            var lineNr = 0
            while (line != null) {
                lineNr++
                line = line.trim()
                if (line.isNotEmpty()) {
                    // Shadows the reader named it; the list order matters because the loop stops
                    // at the first handler returning true.
                    val it = patterns.iterator()
                    while (it.hasNext()) {
                        val pattern = it.next()
                        var finished = pattern.handle(lineNr, line)
                        // Lines may be RFC 1924 Base85 encoded; retry with the decoded value
                        if (pattern.isDecodable && !finished) {
                            // A decode failure throws IllegalArgumentException and leaves the line
                            // unhandled, and from a decoded value only the text before its first
                            // space is tried.
                            try {
                                var url = Base85Codec.getRfc1924Decoder().decode(line).trim()
                                if (url.contains(" ")) {
                                    url = url.substring(0, url.indexOf(" ")).trim()
                                }
                                finished = pattern.handle(lineNr, url)
                            } catch (e: IllegalArgumentException) {
                            }

                        }
                        if (finished) {
                            break
                        }
                    }
                }
                line = it.readLine()
            }
        }
    }

    /**
     * A URL with no pending EXTINF gets a builder of its own. If the builder still has no url, no
     * channel is made: a builder created here is dropped, while an earlier EXTINF builder stays
     * pending.
     */
    private fun handleUrl(lineNumber: Int, url: String) {
        var createdHere = false
        var entry = currentEntry
        if (entry == null) {
            createdHere = true
            entry = EntryBuilder.newUrlInstance(lineNumber, url).also { this.currentEntry = it }
        } else {
            entry.url = url
        }
        val finalUrl: String? = entry.url
        if (finalUrl != null) {
            // The position uses the builder's line number, which is the EXTINF line when one came
            // before the URL.
            val channel = Channel(entry.name?.trim(), finalUrl.trim(), currentPlaylistItemContainer, ItemPosition(entry.lineNumber), entry.logo, null)
            if (entry.hasSubtitles()) {
                channel.addAttribute(ItemAttribute(playlist.id, entry.subtitles ?: ""))
            }
            val group = currentGroup
            if (group != null) {
                // With a pending group, the channel is added only to the group that findGroup
                // returns for that name.
                group.name?.let { playlist.findGroup(it) }?.addChannel(channel)
            } else {
                playlist.addChannel(channel)
            }
            // Clearing both makes a group and an EXTINF apply to one channel only.
            this.currentEntry = null
            this.currentGroup = null
        } else if (createdHere) {
            this.currentEntry = null
        }
    }

    /**
     * Strips every tag whose word occurs at least twice, so "[B]News[/B]" becomes News while
     * "[I]News" stays. Inner spaces are kept, and if stripping leaves nothing, the input is
     * returned unchanged.
     */
    private fun removeDuplicateTags(input: String): String {
        val matcher = TAG_PATTERN.matcher(input)
        val map by lazy { mutableMapOf<String, MutableList<String>>() }
        while (matcher.find()) {
            map.getOrPut(matcher.groupValue(1).trim()) { mutableListOf() }.add(matcher.groupValue(0).trim())
        }
        if (map.isNotEmpty()) {
            var output = input
            map.values.forEach {
                if (it.size >= 2) {
                    it.forEach {
                        output = output.replace(it, "").trim()
                    }
                }
            }
            if (output != "") {
                return output
            }
        }
        return input
    }
}
