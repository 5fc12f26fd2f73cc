/*
 * Models a closed range of Int from first to last, taking iteration from the standard library
 * range while equality, hashing, membership and emptiness are computed here from the two bounds.
 */
package unnamed

/**
 * A range of values of type `Int`.
 */
public class IntRange(public val first: Int, public val last: Int) : Iterable<Int> by kotlin.ranges.IntRange(first, last), ClosedRange<Int> {
    override val start: Int get() = first
    override val endInclusive: Int get() = last

    /**
     * Every empty range (first > last) equals every other empty range, so IntRange(5, 2) equals
     * EMPTY.
     */
    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last)

    /**
     * Empty ranges all hash to -1 to stay consistent with equals; IntRange(1, 3) hashes to 31 * 1
     * + 3 = 34.
     */
    override fun hashCode(): Int = if (isEmpty()) -1 else (31 * first + last)

    override operator fun contains(value: Int): Boolean = first <= value && value <= last

    override fun isEmpty(): kotlin.Boolean = first > last

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
