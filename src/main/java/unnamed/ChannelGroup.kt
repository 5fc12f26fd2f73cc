/*
 * Keeps one node of a tree of channel groups, where each group holds direct subgroups in a
 * GroupList and its own channels in an insertion-ordered set. Both collections stay null until the
 * first add, so the count methods fall back to zero and the collectors skip the missing part.
 * getChildren gives a flat read-only view of the direct children, while getAllChannels and
 * getAllGroups walk the whole subtree recursively. Equality and hashing use only the trimmed name.
 */
package unnamed

import java.util.Collections

class ChannelGroup(name: String, parent: GroupParent, location: ItemPosition, color: Color?) : Node(parent, location, color), ChannelContainer, GroupParent {

    companion object {

        /**
         * Whitespace is trimmed at both ends, so "  News " becomes "News" and compares equal to a
         * group built with "News".
         */
        fun normalizeName(name: String): String {
            return name.trim()
        }
    }

    override val name = normalizeName(name)

    private var groups: GroupList? = null

    private var channels: LinkedHashSet<Channel>? = null

    override fun addChannel(channel: Channel) {
        // The set keeps insertion order and drops a channel already present by Channel's equals,
        // but setGroup still runs for that channel.
        channels = (channels ?: LinkedHashSet()).also { it.add(channel) }
        channel.setGroup(this)
    }

    /**
     * Subgroups come before channels, and the result is a read-only wrapper around a list built
     * fresh on each call.
     */
    override fun getChildren(): List<ListItem> {
        mutableListOf<ListItem>().apply {
            groups?.let { addAll(it.getGroups()) }
            channels?.let { addAll(it) }
        }.let { return Collections.unmodifiableList(it) }
    }

    /**
     * Location, color, parent and children play no part, so two groups with the same trimmed name
     * are equal even under different parents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ChannelGroup) return false

        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    /**
     * Each group adds its own channels first and then each subgroup's full list in order; a
     * channel held by two groups appears twice.
     */
    fun getAllChannels(): List<Channel> {
        val list = mutableListOf<Channel>()
        channels?.let { list.addAll(it) }
        groups?.getGroups()?.let {
            for (g in it) {
                list.addAll(g.getAllChannels())
            }
        }
        return list
    }

    /**
     * All direct subgroups are added before any of their descendants, and then each subgroup's own
     * subtree follows in turn.
     */
    fun getAllGroups(): List<ChannelGroup> {
        val list = mutableListOf<ChannelGroup>()
        groups?.getGroups()?.let {
            list.addAll(it)
            for (g in it) {
                list.addAll(g.getAllGroups())
            }
        }
        return list
    }

    fun getItems(): List<ListItem> = getChildren()

    /**
     * Rebuilds the full recursive list just to count it, so the cost grows with the size of the
     * subtree.
     */
    fun getAllChannelCount(): Int {
        return getAllChannels().size
    }

    fun getAllGroupCount(): Int {
        return getAllGroups().size
    }

    fun getOwnChannelCount(): Int {
        return channels?.size ?: 0
    }

    fun getOwnGroupCount(): Int {
        return groups?.getGroupCount() ?: 0
    }

    fun addGroup(name: String): ChannelGroup {
        return addGroupWithLocation(name, ItemPosition(0), null)
    }

    fun addGroupWithLocation(name: String, location: ItemPosition, color: Color?): ChannelGroup {
        // The GroupList is created on the first call and stored, and the new group gets this group
        // as its parent.
        return (groups ?: GroupList().also { groups = it }).addGroup(name, this, location, color)
    }

    override fun toString(): String {
        // Each count is computed on the spot, so this walks the whole subtree twice.
        return "Group{name='$name', location=${getLocation()}, color=${getColor()}, " +
                "numberOfOwnChannels=${getOwnChannelCount()}, numberOfAllChannels=${getAllChannelCount()}, " +
                "numberOfOwnGroups=${getOwnGroupCount()}, numberOfAllGroups=${getAllGroupCount()}, " +
                "logoAsUrlString=${getLogoAsUrlString()}" +
                "}"
    }


}
