/*
 * Colour helpers.
 */
package unnamed;

public class ColorUtils {
    /** The RGB part of an ARGB colour as "#RRGGBB" (the alpha goes separately). */
    public static String toHex(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
