/*
 * The URLs the local server serves, under short ids that stand in the path (/proxy/<id>/...).
 * The id is taken from the URL and its headers, so the same pair always gets the same id.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class UrlRegistry {
    private static final Map<String, ProxyEntry> entries = new HashMap<>();

    public static synchronized String register(ProxyEntry entry, Map<String, ProxyEntry> registry) {
        String id = Long.toHexString(UrlEncoder.toId(entry.getUrl() + "\n" + entry.getHeaders()));
        (registry != null ? registry : entries).put(id, entry);
        return id;
    }

    public static synchronized ProxyEntry getEntry(String id) {
        return entries.get(id);
    }
}
