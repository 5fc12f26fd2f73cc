package unnamed

import java.util.Collections
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

/** An entry of an M3U playlist's tree: a group or a channel. */
interface ListItem

/** What holds groups: the playlist or a group. */
interface GroupParent

interface ChannelContainer {
    fun addChannel(channel: Channel)
}

/** A colour given to an item, as ARGB. */
class Color(val argb: Int)

/** Where an item stands in its file: the line it came from. */
data class ItemPosition(val line: Int)

/** An extra value of a channel (e.g. its subtitles), keyed by the playlist it came from. */
data class ItemAttribute(val key: String, val value: String)

abstract class Node(val parent: GroupParent, private val location: ItemPosition, private val color: Color?) : ListItem {
    abstract val name: String?

    abstract fun getChildren(): List<ListItem>

    fun getLocation(): ItemPosition = location

    fun getColor(): Color? = color

    open fun getLogoAsUrlString(): String? = null
}

class Channel(override val name: String?, val url: String, parent: GroupParent, location: ItemPosition,
              private val logo: String?, color: Color?) : Node(parent, location, color) {
    private var group: ChannelGroup? = null
    val attributes = mutableListOf<ItemAttribute>()

    fun getGroup(): ChannelGroup? = group

    fun setGroup(group: ChannelGroup) {
        this.group = group
    }

    fun addAttribute(attribute: ItemAttribute) {
        attributes.add(attribute)
    }

    override fun getChildren(): List<ListItem> = emptyList()

    override fun getLogoAsUrlString(): String? = logo

    override fun toString(): String = "Channel{name='$name', url='$url'}"
}

/** The groups under one parent, in the order they were added; a name is added once. */
class GroupList {
    private val groups = mutableListOf<ChannelGroup>()

    fun getGroups(): List<ChannelGroup> = Collections.unmodifiableList(groups)

    fun getGroupCount(): Int = groups.size

    fun addGroup(name: String, parent: GroupParent, location: ItemPosition, color: Color?): ChannelGroup {
        val normalized = ChannelGroup.normalizeName(name)
        return groups.firstOrNull { it.name == normalized }
            ?: ChannelGroup(normalized, parent, location, color).also { groups.add(it) }
    }
}

/** A parsed M3U playlist: its top-level groups and the channels outside any group. */
class M3uPlaylist(seed: String?) : GroupParent, ChannelContainer {
    val id: String = seed ?: UUID.randomUUID().toString()
    private val groups = GroupList()
    private val channels = mutableListOf<Channel>()

    fun getGroups(): List<ChannelGroup> = groups.getGroups()

    fun getChannels(): List<Channel> = Collections.unmodifiableList(channels)

    /** The top-level group of that name, added on first use. */
    fun findGroup(name: String): ChannelGroup? = groups.addGroup(name, this, ItemPosition(0), null)

    override fun addChannel(channel: Channel) {
        channels.add(channel)
    }
}

class GroupTitle private constructor(val name: String?) {
    companion object {
        fun newInstance(name: String): GroupTitle = GroupTitle(name)
    }
}

/** The channel being read: an EXTINF line's title and attributes, then its URL line. */
class EntryBuilder private constructor(val lineNumber: Int, var name: String?) {
    var url: String? = null
    var logo: String? = null
    var subtitles: String? = null

    fun hasSubtitles(): Boolean = !subtitles.isNullOrBlank()

    companion object {
        fun newInstance(lineNumber: Int, name: String): EntryBuilder = EntryBuilder(lineNumber, name)

        fun newUrlInstance(lineNumber: Int, url: String): EntryBuilder = EntryBuilder(lineNumber, null).also { it.url = url }
    }
}

/** A line kind: a whole-line pattern and what to do with a matching line. */
class LinePattern(regex: String, private val handler: (Int, Matcher) -> Unit, val isDecodable: Boolean) {
    private val pattern = Pattern.compile(regex)

    /** True when the line matched and was handled. */
    fun handle(lineNumber: Int, line: String): Boolean {
        val matcher = pattern.matcher(line)
        if (!matcher.matches()) {
            return false
        }
        handler(lineNumber, matcher)
        return true
    }
}

fun Matcher.groupValue(group: Int): String = group(group) ?: ""
