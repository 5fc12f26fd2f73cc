/*
 * Rewrites an HLS playlist so that every address in it (variants, segments, keys, media, maps)
 * goes through the local proxy, and remembers the key addresses it saw.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistFilter {
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]+)\"");
    private static final Set<String> keyUrls = Collections.synchronizedSet(new HashSet<String>());

    /** The playlist read from the reader, its addresses resolved against url and proxied with the headers. */
    public static InputStream rewritePlaylist(VideoProxyServlet servlet, InputStreamReader reader, String url,
            String xForwarded, Map<String, String> headers) throws IOException {
        StringBuilder out = new StringBuilder();
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#")) {
                Matcher m = URI_ATTRIBUTE.matcher(line);
                String target = m.find() ? resolve(url, m.group(1)) : null;
                if (target != null) {
                    if (trimmed.startsWith("#EXT-X-KEY") || trimmed.startsWith("#EXT-X-SESSION-KEY")) {
                        keyUrls.add(target);
                    }
                    line = line.substring(0, m.start(1)) + proxy(servlet, target, xForwarded, headers) + line.substring(m.end(1));
                }
            } else if (!trimmed.isEmpty()) {
                String target = resolve(url, trimmed);
                line = target == null ? line : proxy(servlet, target, xForwarded, headers);
            }
            out.append(line).append('\n');
        }
        return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the address was named as a key in a playlist this filter rewrote. */
    public static boolean isKeyUrl(String url) {
        return keyUrls.contains(url);
    }

    /** The http(s) address of ref against base; null for other schemes (data:, skd:, ...). */
    private static String resolve(String base, String ref) {
        try {
            String resolved = new URL(new URL(base), ref).toString();
            return resolved.startsWith("http") ? resolved : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String proxy(VideoProxyServlet servlet, String url, String xForwarded, Map<String, String> headers) {
        String target = xForwarded == null || xForwarded.isEmpty() ? url : url + "|X-Forwarded-For=" + xForwarded;
        return servlet.buildProxyUrl(target, headers, false, null);
    }
}
