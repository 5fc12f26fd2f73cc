/*
 * The code's own hidden strings are not decoded here: decode returns its input (the values that
 * runs need come from settings, e.g. RemoteConfig).
 */
package unnamed;

public class StringHelper {
    public static CharSequence decode(String value) {
        return value;
    }
}
