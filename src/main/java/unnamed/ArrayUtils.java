/*
 * Collection helpers.
 */
package unnamed;

import org.json.JSONArray;

public class ArrayUtils {
    /**
     * False for null, and also for an array with no elements.
     */
    public static boolean isNonEmpty(JSONArray array) {
        return array != null && array.length() > 0;
    }
}
