/*
 * The local media proxy mounted at /proxy/*: an address /proxy/<id>/video.<ext> serves the URL
 * registered under the id, with its headers (see VideoProxyServlet).
 */
package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class ProxyServlet extends VideoProxyServlet {
    private static final String PREFIX = "/proxy/";

    public ProxyServlet() {
    }

    /** The full local address that proxies the URL with the headers. */
    public static String buildUrl(@NonNull String url, @Nullable Map<String, String> headers, boolean firstTime, Map<String, ProxyEntry> registry) {
        return AppUtils.getApplication().toAbsoluteUrl(buildPath(PREFIX, url, headers, firstTime, registry, null));
    }

    /** The same as buildUrl (the name DownloadWorker calls). */
    public static String proxyUrl(@NonNull String url, @Nullable Map<String, String> headers, boolean firstTime, Map<String, ProxyEntry> registry) {
        return buildUrl(url, headers, firstTime, registry);
    }

    /**
     * The path under the mount prefix that serves the URL; a path (a URL already on this server)
     * is returned as it is. The first time, the headers are also cached for the URL. The name ends
     * with the given extension, else with the URL's own.
     */
    static String buildPath(String prefix, String url, Map<String, String> headers, boolean firstTime, Map<String, ProxyEntry> registry, String ext) {
        if (url.startsWith("/")) {
            return url;
        }
        if (firstTime && headers != null) {
            cacheHeaders(url, headers);
        }
        String id = UrlRegistry.register(new ProxyEntry(url, headers), registry);
        if (ext == null) {
            ext = StreamUtils.getExtension(url.split("\\|")[0]);
        }
        return prefix + id + "/video" + (ext == null ? "" : "." + ext);
    }

    @Override
    public String buildProxyUrl(@NonNull String url, @Nullable Map<String, String> extraHeaders, boolean firstTime, Map<String, ProxyEntry> registry) {
        return buildPath(PREFIX, url, extraHeaders, firstTime, registry, null);
    }

    @Override
    protected void onContentLength(String url, long max) {
        Log.i(getTag(), "Content length of " + url + " is " + max);
        VideoCollector.Companion.getInstance().updateSourceSize(url, max);
    }
}
