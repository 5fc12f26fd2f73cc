/*
 * The mount /m3u8tots/*: an HLS stream as one MPEG-TS stream. /m3u8tots/<id>/video.ts takes the
 * playlist registered under the id (see UrlRegistry), picks the variant of highest bandwidth of a
 * master playlist, and sends its segments one after the other.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class M3u8ToTsServlet extends HttpServlet {
    private static final String PREFIX = "/m3u8tots/";
    /**
     * The ':' or ',' before BANDWIDTH keeps AVERAGE-BANDWIDTH (which has '-' before it) from
     * matching, so only the peak bandwidth of an EXT-X-STREAM-INF line is read.
     */
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");

    public static String getServerPlusPrefix() {
        return AppUtils.getApplication().toAbsoluteUrl(PREFIX);
    }

    /** Whether the address is an HLS playlist or a stream joined here (neither can seek). */
    public static boolean isM3u8Url(String url) {
        // Addresses under this mount count as HLS by their prefix, since their path ends in
        // video.ts rather than .m3u8.
        return url != null && (url.startsWith(getServerPlusPrefix()) || "m3u8".equals(StreamUtils.getExtension(url)));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String info = req.getPathInfo();
        // A path "/abc/video.ts" splits to ["", "abc", "video.ts"], so the registry id is
        // parts[1]; an empty or null path gives no id and a 404.
        String[] parts = info == null ? new String[0] : info.split("/");
        ProxyEntry entry = parts.length > 1 ? UrlRegistry.getEntry(parts[1]) : null;
        if (entry == null) {
            ResponseUtils.sendError(res, HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        OkHttpClient client = CookieUtils.createClient();
        // Headers.of needs a map, so an entry without headers sends none rather than failing.
        Map<String, String> headers = entry.getHeaders() != null ? entry.getHeaders() : Collections.<String, String>emptyMap();
        List<String> segments;
        try {
            // Depth starts at 0; segments() follows at most three levels of master playlists.
            segments = segments(client, entry.getUrl(), headers, 0);
        } catch (IOException e) {
            AppUtils.log("Unable to read playlist " + entry.getUrl() + ": " + e);
            ResponseUtils.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }
        // Headers and status are set only after the playlist resolved, so a bad playlist still
        // yields 503 instead of a 200 with no body.
        ResponseUtils.addDefaultHeaders(res);
        res.setContentType("video/mp2t");
        res.setStatus(HttpServletResponse.SC_OK);
        // HttpServlet routes HEAD to doGet; the playlist is still fetched, but no segment is.
        if ("HEAD".equals(req.getMethod())) {
            return;
        }
        OutputStream out = res.getOutputStream();
        // Segments are copied in playlist order into one stream; a segment that fails throws out
        // of the loop after the bytes already sent.
        for (String segment : segments) {
            try (Response response = get(client, segment, headers)) {
                StreamUtils.copy(response.body().byteStream(), out);
            }
        }
    }

    /** The segment addresses of the playlist; a master playlist is followed to its variant of highest bandwidth. */
    private static List<String> segments(OkHttpClient client, String url, Map<String, String> headers, int depth) throws IOException {
        String playlist;
        try (Response response = get(client, url, headers)) {
            playlist = response.body().string();
        }
        List<String> uris = new ArrayList<>();
        String variant = null;
        // Start at -1 so a variant whose line has no BANDWIDTH (read as 0) still wins when it is
        // the only one.
        long bandwidth = -1;
        long lineBandwidth = -1;
        // Example: "#EXT-X-STREAM-INF:BANDWIDTH=800000", "low.m3u8",
        // "#EXT-X-STREAM-INF:BANDWIDTH=2000000", "hi.m3u8" picks hi.m3u8; with equal values the
        // first one kept, as the test is strict.
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                Matcher m = BANDWIDTH.matcher(line);
                lineBandwidth = m.find() ? Long.parseLong(m.group(1)) : 0;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Relative URI lines resolve against the playlist's own address.
                String uri = new URL(new URL(url), line).toString();
                if (lineBandwidth > bandwidth) {
                    bandwidth = lineBandwidth;
                    variant = uri;
                }
                // Reset after each URI, so in a media playlist no segment line ever beats -1 and
                // the variant stays null.
                lineBandwidth = -1;
                uris.add(uri);
            }
        }
        if (variant != null && depth < 3) {
            return segments(client, variant, headers, depth + 1);
        }
        // Only the playlist finally returned is checked for the #EXTM3U header; a master one that
        // was followed is not.
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Not a playlist: " + url);
        }
        return uris;
    }

    /**
     * On success the caller owns the response and closes it; on failure it is closed here before
     * throwing.
     */
    private static Response get(OkHttpClient client, String url, Map<String, String> headers) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).headers(Headers.of(headers)).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(url + " answered " + response.code());
        }
        return response;
    }
}
