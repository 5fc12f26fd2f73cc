// Stand-in for the Yahoo Mobile SDK text helper (not served).
package unnamed;

public final class StringUtils {
    public static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }
}
