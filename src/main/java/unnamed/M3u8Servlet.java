/*
 * The proxy mount /m3u8/* for the Roku player: addresses named by the stream's format (an HLS
 * stream ends in .m3u8, DASH in .mpd), served as the media proxy serves them.
 */
package unnamed;

import java.util.Map;

public class M3u8Servlet extends ProxyServlet {

    /** The full local address that serves the URL with the headers, named for the format ("hls", "dash", "mp4", ...). */
    public static String generatePathForURL(String url, Map<String, String> headers, boolean firstTime, String format) {
        String ext = "hls".equals(format) ? "m3u8" : "dash".equals(format) ? "mpd" : format;
        return AppUtils.getApplication().toAbsoluteUrl(buildPath("/m3u8/", url, headers, firstTime, null, ext));
    }
}
