// Stand-in for Kotlin's SetsKt under its shortened name: b = emptySet.
package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class wj2 {
    private wj2() {
    }

    public static <T> Set<T> b() {
        return SetsKt.emptySet();
    }
}
