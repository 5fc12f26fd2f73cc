/*
 * Serves media to a player by looking up an upstream URL registered under an id in the request
 * path, fetching it with OkHttp and streaming the answer back with a CORS header. service()
 * resolves the ProxyEntry from the second path segment and calls serveVideo(). serveVideo() builds
 * the upstream request from a few player headers, the entry's cached headers and stored cookies.
 * It turns upstream redirects into new proxy URLs through the abstract buildProxyUrl(), rewrites
 * HLS playlists through PlaylistFilter and hands every other body to ResponseUtils.serveStream().
 * On a failed upstream answer serveVideo() calls itself with a higher attempt number, each try
 * changing the User-Agent or Referer, and the last try substitutes the most recent key URL
 * recorded by detectKeyUrl(). The header cache, key URL, counters and OkHttpClient are static and
 * shared by every instance, while urlReplacements belongs to one instance.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.brotli.dec.BrotliInputStream;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Proxy server for android media player.
 */
public abstract class VideoProxyServlet extends HttpServlet {

    private static final String TAG = "u";
    public static final CharSequence refererSeparator = "|Referer=";
    /**
     * Extra headers per URL, keyed by the exact URL string; this is a plain HashMap shared across
     * request threads, so every read and write here locks on the map itself.
     */
    private static Map<String, Map<String, String>> headerCache = new HashMap<>();
    /**
     * Keeps up to 10 idle upstream connections for 60 seconds each (60 * 1000 ms); handed to the
     * shared client in getHttpClient().
     */
    private static ConnectionPool connectionPool = new ConnectionPool(10, 60 * 1000, TimeUnit.MILLISECONDS);
    /**
     * Built lazily by getHttpClient() on first use and then reused by every instance and request.
     */
    private static OkHttpClient httpClient = null;
    /**
     * Incremented in service() to give each request a reqid for the timing logs.
     */
    private static long requestCount = 0;
    /**
     * Maps a URL whose fetch failed to the key URL that was served in its place; it is consulted
     * only on attempt 0 of serveVideo(), so later requests for that URL go straight to the
     * replacement.
     */
    private Map<String, String> urlReplacements = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Latest URL classed as an encryption key by detectKeyUrl() or passed to setKeyUrl();
     * serveVideo() uses it as the final fallback, and needsKeyReplacement() compares against it.
     */
    private static String lastKeyUrl;
    /**
     * Debug-only totals updated in serveVideo()'s finally block to log the mean serve time.
     */
    private static long serveCount;
    private static long totalServeMillis;


    static String getTag() {
        return TAG;
    }

    /**
     * Lets browser-based players read the proxied answer from any origin; set both before a
     * redirect and before a streamed body.
     */
    private void addCorsHeader(HttpServletResponse res) {
        res.setHeader("Access-Control-Allow-Origin", "*");
    }

    /**
     * Stores the map under the URL and replaces any earlier entry; an empty map or a blank URL is
     * ignored, so an entry is never cleared through here. The map is stored as given rather than
     * copied.
     */
    public static final void cacheHeaders(@NonNull String url, Map<String, String> headers)
    {
        boolean cache = !headers.isEmpty();
        if (cache && url != null && !"".equals(url.trim()))
        {
            synchronized(headerCache)
            {
                headerCache.put(url, headers);
            }
        } 
    }

    /**
     * Classifies a request as an encryption-key fetch from its path, query and full URL, and
     * records the URL as lastKeyUrl when it is one. Null arguments count as empty strings. A match
     * needs a key-like path or query and no exclusion, so a path ending in /getkey with query id=1
     * is a key when the url hits no exclusion, while a path ending in .m3u8 is never one even with
     * key= in its query.
     */
    public static boolean detectKeyUrl(String requestUri, String queryString, String url) {
        if (requestUri == null) {
            requestUri = "";
        }
        if (queryString == null) {
            queryString = "";
        }
        if (url == null) {
            url = "";
        }
        boolean result = false;
        // playlists, segments and known non-key services are never treated as keys
        boolean excluded = requestUri.endsWith(".m3u8") || requestUri.endsWith(".ts") || url.endsWith(".m3u8")
                || (requestUri.equals("/videoplayback") && url.contains("googlevideo.com")) || (requestUri.contains("live_chat") && url.contains("youtube."))
                || url.contains("cbox") && url.contains("boxid")|| url.contains("youtube.com/") || queryString.contains("key=")&&queryString.contains("fields=");
        // Path patterns that mark a key request: fixed key directory names, key-serving script
        // names and a set of fixed path suffixes.
        boolean keyPath = requestUri.contains("securekey") || requestUri.contains("givemethekey") || requestUri.contains("/keystream")
                        || requestUri.contains("/mkeys/")
                        || requestUri.contains("/keys/") || requestUri.contains("/keysb/") || requestUri.contains("/key/")
                        || requestUri.contains("/getkey") || requestUri.contains("/keygen/")
                        || (requestUri.contains("key") && requestUri.contains(".file"))
                        || (requestUri.contains("key") && requestUri.contains(".file"))
                        || requestUri.endsWith("key.php") || requestUri.endsWith("keym.php") || requestUri.endsWith("charles.php")
                        || requestUri.endsWith("rays1.php") || requestUri.endsWith("hls/nhl.php")
                        || requestUri.endsWith("/key") || requestUri.endsWith("/nhlkey") || requestUri.endsWith("/mlbkey")
                        || requestUri.endsWith("/nbakey") || requestUri.endsWith("/nflkey")
                        || requestUri.endsWith("/mlskey");
        // Query patterns; the ci= and k= pair only counts when the path also contains stream.
        boolean keyQuery = queryString.contains(".key") || queryString.contains("keys.")
                || queryString.contains("/key/") || queryString.contains("/keys/")
                || queryString.contains("key=") || (queryString.contains("ci=") && queryString.contains("k=") && requestUri.contains("stream"));
        if (!excluded && (keyPath || keyQuery)) {
            result = true;
        }
        if (result) {
            if (AppConfig.isDebug()) {
                Log.i(TAG, "Possible key " + url);
            }
            // Side effect: the detected URL becomes the fallback that serveVideo() uses when a
            // later key request fails.
            setKeyUrl(url);
        }
        return result;
    }

    /**
     * Returns null instead of throwing when CookieManager.getInstance() raises
     * IllegalArgumentException, so setCookie() then skips storing the cookie.
     */
    private static CookieManager getCookieManager() {

        CookieManager retval;
        try {
            retval = CookieManager.getInstance();

        } catch (IllegalArgumentException iae) {
            Log.w(TAG, iae);
            retval = null;
        }
        return retval;
    }

    /**
     * Null-tolerant lookup; the key is matched exactly, so the case of the header name matters.
     */
    @Nullable private String getHeaderValue(Map<String, String> headers, String k) {
        return headers == null ? null : headers.get(k);
    }

    /**
     * Returns a copy, so callers can change the result without touching the shared cache; returns
     * null when nothing is cached under that exact URL.
     */
    @Nullable
    public static final Map<String, String> getCachedHeaders(@NonNull String url)
    {
        synchronized(headerCache) {
            if (headerCache.containsKey(url)) {
                Map<String, String> headers = headerCache.get(url);
                return new HashMap<String, String>(headers);
            }
        }
        return null;
    }
    /**
     * Builds the shared client on the first call with the shared pool, cookie setup from
     * CookieUtils and 30-second read and connect timeouts, and in debug builds adds a listener
     * that logs each phase of every call.
     */
    private OkHttpClient getHttpClient()
    {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectionPool(connectionPool);
            CookieUtils.configureClient(builder, "Proxy");
            builder.readTimeout(30, TimeUnit.SECONDS)
              .connectTimeout(30, TimeUnit.SECONDS);
            if (AppConfig.isDebug()) {
                builder.eventListener(new EventListener() {
                    // Nanosecond time of the latest callStart; each event logs (now - start)
                    // divided by 1e9, so an event 250,000,000 ns after the start logs 0.25.
                    private long start;
                    private void logEvent(String event) {
                        long now = System.nanoTime();
                        if (event.equals("callStart")) {
                            start = now;
                        }
                        Log.i(TAG, (now - start) / (1000.0 * 1000 * 1000) + " okcall nanos " + event);
                    }

                    @Override
                    public void callEnd(Call call) {
                        super.callEnd(call);
                        logEvent("callEnd");
                    }

                    @Override
                    public void callFailed(Call call, IOException ioe) {
                        super.callFailed(call, ioe);
                        logEvent("callFailed");
                    }

                    @Override
                    public void callStart(Call call) {
                        super.callStart(call);
                        logEvent("callStart");
                    }

                    @Override
                    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                        super.connectEnd(call, inetSocketAddress, proxy, protocol);
                        logEvent("connectEnd");
                    }

                    @Override
                    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                            Protocol protocol, IOException ioe) {
                        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
                        logEvent("connectFailed");
                    }

                    @Override
                    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                        super.connectStart(call, inetSocketAddress, proxy);
                        logEvent("connectStart");
                    }

                    @Override
                    public void connectionAcquired(Call call, Connection connection) {
                        super.connectionAcquired(call, connection);
                        logEvent("connectionAcquired");
                    }

                    @Override
                    public void connectionReleased(Call call, Connection connection) {
                        super.connectionReleased(call, connection);
                        logEvent("connectionReleased");
                    }

                    @Override
                    public void dnsEnd(Call call, String s, List<InetAddress> list) {
                        super.dnsEnd(call, s, list);
                        logEvent("dnsEnd");
                    }

                    @Override
                    public void dnsStart(Call call, String s) {
                        super.dnsStart(call, s);
                        logEvent("dnsStart");
                    }

                    @Override
                    public void requestBodyEnd(Call call, long byteCount) {
                        super.requestBodyEnd(call, byteCount);
                        logEvent("requestBodyEnd");
                    }

                    @Override
                    public void requestBodyStart(Call call) {
                        super.requestBodyStart(call);
                        logEvent("requestBodyStart");
                    }

                    @Override
                    public void requestFailed(Call call, IOException ioe) {
                        super.requestFailed(call, ioe);
                        logEvent("requestFailed");
                    }

                    @Override
                    public void requestHeadersEnd(Call call, Request request) {
                        super.requestHeadersEnd(call, request);
                        logEvent("requestHeadersEnd");
                    }

                    @Override
                    public void requestHeadersStart(Call call) {
                        super.requestHeadersStart(call);
                        logEvent("requestHeadersStart");
                    }

                    @Override
                    public void responseBodyEnd(Call call, long byteCount) {
                        super.responseBodyEnd(call, byteCount);
                        logEvent("responseBodyEnd");
                    }

                    @Override
                    public void responseBodyStart(Call call) {
                        super.responseBodyStart(call);
                        logEvent("responseBodyStart");
                    }

                    @Override
                    public void responseFailed(Call call, IOException ioe) {
                        super.responseFailed(call, ioe);
                        logEvent("responseFailed");
                    }

                    @Override
                    public void responseHeadersEnd(Call call, Response response) {
                        super.responseHeadersEnd(call, response);
                        logEvent("responseHeadersEnd");
                    }

                    @Override
                    public void responseHeadersStart(Call call) {
                        super.responseHeadersStart(call);
                        logEvent("responseHeadersStart");
                    }

                    @Override
                    public void secureConnectEnd(Call call, Handshake handshake) {
                        super.secureConnectEnd(call, handshake);
                        logEvent("secureConnectEnd");
                    }

                    @Override
                    public void secureConnectStart(Call call) {
                        super.secureConnectStart(call);
                        logEvent("secureConnectStart");
                    }
                });
            }
            httpClient = builder.build();
            // Raises the per-host limit on concurrent requests of the shared dispatcher to 10.
            httpClient.dispatcher().setMaxRequestsPerHost(10);
        }
        return httpClient;
    }

    /**
     * Referer taken from a copy of the cached headers for the URL, or null when there is no entry
     * or no Referer key.
     */
    @Nullable
    public  static final String getCachedReferer(@NonNull String url)
    {
        Map<String, String> map = getCachedHeaders(url);
        if (map != null && (map.containsKey("Referer") || map.containsKey("Referer"))) {
            String referer = map.get("Referer");
            if (referer == null) {
                referer = map.get("Referer");
            }
            return referer;
        }
        return null;
    }

    public static String getLastKeyUrl() {
        return lastKeyUrl;
    }

    /**
     * User-Agent stored for the entry; null when the map is null or lacks that exact key, which
     * makes serveVideo() send its default agent.
     */
    private String getUserAgent(Map<String, String> cachedHeaders) {
        return getHeaderValue(cachedHeaders, "User-Agent");
    }

    /**
     * Treats 4xx, 5xx and the -1 placeholder used when no response arrived as failures; 404 and -1
     * are errors, 206 and 302 are not.
     */
    private boolean isErrorCode(int code) {
        return code >= 400 && code <= 599 || code < 0;
    }

    /**
     * Redirects the player to a proxy URL for the target, so the next hop also passes through this
     * servlet with the given extra headers.
     */
    private void redirectTo(HttpServletResponse res, String url, HashMap<String, String> extraHeaders) throws IOException {
        res.sendRedirect(buildProxyUrl(url, extraHeaders, false, null));
    }

    /**
     * Fetches url upstream and writes the result to res. serveVideoAttempt counts retries: 0 is
     * the first try, and each failure moves to the next case of the switch below. remoteAddr, when
     * present, is sent upstream as X-Forwarded-For; start and reqid only feed the timing logs.
     */
    private void serveVideo(HttpServletRequest req, HttpServletResponse res, boolean headRequest, String url, Map<String, String> cachedHeaders, String userAgent, int serveVideoAttempt, String remoteAddr, long start, long reqid)
            throws IOException {
        // Declared outside the try so the finally block can close the upstream body and the served
        // stream on every path out of the method.
        Response response = null;
        InputStream r = null;
        try {

            // A relative URL is made absolute by the application before any check or lookup below
            // uses it.
            if (url.startsWith("/")) {
                url = AppUtils.getApplication().toAbsoluteUrl(url);
            }
            Log.i(TAG, "Serving url " + url);

            boolean replaced = false;
            // Replacement applies only on attempt 0, so retries keep the URL they were given,
            // including the key URL passed in by case 5.
            if (urlReplacements.containsKey(url) && serveVideoAttempt == 0) {
                String replacedUrl = urlReplacements.get(url);
                if (AppConfig.isDebug()) {
                    Log.i(TAG, "Replacing url " + url + " with " + replacedUrl);
                }
                url = replacedUrl;
                replaced = true;
            }

            // A forwarded address can also travel inside the URL as a |X-Forwarded-For=<addr>
            // suffix, added by the redirect branch below; it is split off only when no address was
            // passed in.
            String xForwarded = remoteAddr;
            if (TextUtils.isEmpty(remoteAddr) && url.contains("X-Forwarded-For")) {
                int headerStart = url.indexOf("X-Forwarded-For");
                // value starts after the header name and the following '='
                int startValue = headerStart+1+15;
                if (startValue < url.length()) {
                    xForwarded = url.substring(startValue).trim();
                    url = url.substring(0, headerStart-1);
                }
            } else if (url.contains("|User-Agent=")) {
                url = url.substring(0, url.indexOf("|User-Agent="));
            }
            Log.i(TAG, "X-F: " + xForwarded);
            // Extension of the cleaned URL, used below to tell .ts segments from playlists and to
            // pick a fallback content type.
            String ext = StreamUtils.getExtension(url);

            try {
                String requestUserAgent = req.getHeader("User-Agent");

                String urlToRequest = url.trim();
                Log.i(TAG, "Going to request url " + urlToRequest);
                logTiming(start, "serving video prox start req ", reqid);
                Request.Builder requestBuilder = new Request.Builder().url(urlToRequest);
                // Only range, ETag and Accept-Encoding headers are copied from the player; every
                // other upstream header comes from the entry's cached headers or the fixed values
                // set below.
                Enumeration<String> headerNames = req.getHeaderNames();
                boolean addedRange = false;
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    String lowerName = headerName.toLowerCase(Locale.ENGLISH);
                    if (lowerName.contains("range") || "etag".equals(lowerName)) {
                        if (lowerName.contains("range")) {
                            addedRange = true;
                        }
                        requestBuilder.addHeader(headerName, req.getHeader(headerName));
                    } else if ("accept-encoding".equals(lowerName)) {
                        requestBuilder.addHeader(headerName, req.getHeader(headerName));
                    }
                }
                // When the player sent no range header and its User-Agent contains a specific
                // device token, an open range from byte 0 is requested.
                if (!addedRange && requestUserAgent != null) {
                    if (requestUserAgent.toLowerCase(Locale.ENGLISH).contains("roku")) {
                        requestBuilder.addHeader("Range", "bytes=0-");
                    }
                }
                // OPTIONS is forwarded as is and headRequest is set; HEAD is forwarded as GET,
                // except for URLs that contain one host name and end in v.mp4. headRequest is
                // passed on to serveStream().
                String method = req.getMethod();
                if ("OPTIONS".equals(method)) {
                    headRequest = true;
                } else if ("HEAD".equals(method)) {
                    if (!url.contains("uqload.") || !url.endsWith("v.mp4")) {
                        method = "GET";
                    }

                }
                if (TextUtils.isEmpty(method)) {
                    method = "GET";
                }

                // The upstream request never carries a body.
                requestBuilder.method(method, null);
                if (userAgent != null) {
                    requestBuilder.header("User-Agent", userAgent);
                } else {

                    // Default agent when no User-Agent was chosen for this attempt.
                    requestBuilder.header("User-Agent", "stagefright/1.2");
                }
                // no-cache asks upstream for a fresh answer rather than a stored one.
                requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());
                if (!TextUtils.isEmpty(xForwarded)) {
                    requestBuilder.header("X-Forwarded-For", xForwarded);
                }
                String referrer;
                // The cached Referer wins except on attempt 1, which retries with the player's own
                // Referer or none. The assignment is the first operand, so referrer is always set
                // before the else branch reads it.
                if (TextUtils.isEmpty(referrer = getHeaderValue(cachedHeaders, "Referer")) || serveVideoAttempt == 1) {
                    if (req.getHeader("Referer") != null) {
                        requestBuilder.addHeader("Referer", req.getHeader("Referer"));
                    }
                } else {
                    requestBuilder.header("Referer", referrer);
                    // RefererRules decides which referers also need the app's Accept-Language
                    // header.
                    if (RefererRules.needsAcceptLanguage(referrer)) {
                        requestBuilder.header("Accept-Language", AppConfig.getAcceptLanguage());
                    }
                }
                String origin;
                // Origin is likewise left out on attempt 1.
                if (!TextUtils.isEmpty(origin = getHeaderValue(cachedHeaders, "Origin")) && serveVideoAttempt != 1) {
                    requestBuilder.header("Origin", origin);
                }
                // Other cached headers are copied as is; Referer, User-Agent and Origin were
                // handled above, and any range header is skipped so it cannot replace the player's
                // range copied earlier.
                if (cachedHeaders != null) {
                    for (String hdr : cachedHeaders.keySet()) {
                        if (!(hdr.equalsIgnoreCase("Referer") || hdr.equalsIgnoreCase("User-Agent") || hdr.equalsIgnoreCase("Origin"))) {
                            if (hdr.toLowerCase(Locale.ENGLISH).contains("range")) {
                                continue;
                            }

                            requestBuilder.header(hdr, cachedHeaders.get(hdr));
                        }
                    }
                }
                // Headers cached under the cleaned URL are applied with header(), which replaces
                // earlier values of the same name, so they take precedence over those set above.
                final Map<String, String> pCachedHeaders = peekCachedHeaders(url);
                if (pCachedHeaders != null) {
                    for (String hdr : pCachedHeaders.keySet()) {
                        String headerValue = pCachedHeaders.get(hdr);
                        if (headerValue != null) {
                            requestBuilder.header(hdr, headerValue);
                        }
                    }
                }

                // Set after the cached headers, so a cached Accept value never reaches upstream.
                requestBuilder.header("Accept","*/*");

                // Cookies stored for the upstream URL take precedence; the player's Cookie header
                // is used only when none are stored.
                String userCookies = CookieUtils.getCookies(urlToRequest);
                if (userCookies != null) {
                    requestBuilder.addHeader("Cookie", userCookies);
                } else {
                    if (req.getHeader("Cookie") != null) {
                        requestBuilder.addHeader("Cookie", req.getHeader("Cookie"));
                    }
                }

                Request okRequest = requestBuilder.build();
                OkHttpClient client = this.getHttpClient();
                Call call = client.newCall(okRequest);
                logTiming(start, "serving video prox before code ", reqid);

                // Values describing a failed fetch; the catch below resets every one of them to
                // these defaults after a protocol error or timeout.
                int rcode = -1;
                String contentType = null;
                String requestedUrl = urlToRequest;
                boolean isHlsContent = false;
                boolean isPlaylist = false;
                boolean errored = false;
                boolean timedOut = false;
                try {
                    Log.i(TAG, "Going to execute call");
                    response = call.execute();
                    Log.i(TAG, "Executed call");
                    rcode = response.code();
                    Log.i(TAG, "Got code");
                    logTiming(start, "serving video prox got code ", reqid);
                    // retry with a more common method while the server rejects the current one
                    while (rcode == HttpServletResponse.SC_METHOD_NOT_ALLOWED) {
                        logTiming(start, "serving video prox code retry ", reqid);
                        if (okRequest.method().equalsIgnoreCase("options")) {
                            response.close();
                            okRequest = requestBuilder.method("HEAD", null).build();
                            call = client.newCall(okRequest);
                            Log.i(TAG, "OPR Going to execute call");
                            response = call.execute();
                            Log.i(TAG, "OPR Executed call");
                            rcode = response.code();
                            Log.i(TAG, "OPR Got code");
                        } else if (okRequest.method().equalsIgnoreCase("head")) {
                            response.close();
                            okRequest = requestBuilder.method("GET", null).build();
                            call = client.newCall(okRequest);
                            Log.i(TAG, "HR Going to execute call");
                            response = call.execute();
                            Log.i(TAG, "HR Executed call");
                            rcode = response.code();
                            Log.i(TAG, "HR Got code");
                        } else {
                            break;
                        }
                    }

                    // For a 3xx with a Location header the player is sent a new proxy URL instead,
                    // which carries the cached headers plus a Referer set to the current URL.
                    if (rcode >= 300 && rcode < 400 && rcode >= 0) {
                        logTiming(start, "serving video prox redirect ", reqid);
                        String sLocation = response.header("Location");
                        if (sLocation != null) {
                            Log.w(TAG, "Sending redirect for " + sLocation);
                            if (!TextUtils.isEmpty(xForwarded)) {
                                // The forwarded address rides along as a suffix, which the
                                // X-Forwarded-For parsing near the top of this method can split
                                // off again.
                                sLocation+="|X-Forwarded-For="+xForwarded;

                            }
                            addCorsHeader(res);
                            HashMap<String, String> extraHeaders = cachedHeaders == null ? new HashMap<String, String>() : new HashMap<String, String>(cachedHeaders);
                            extraHeaders.put("Referer", url);

                            String redirectedUrl;
                            if (sLocation.toLowerCase(Locale.ENGLISH).startsWith("http")) {

                                redirectedUrl = buildProxyUrl(sLocation, extraHeaders, false, null);
                            } else {
                                // relative location, resolved against the requested url
                                File sLocRelative = new File(sLocation);
                                URL sURL = new URL(urlToRequest);
                                int port = sURL.getPort() >= 0 ? sURL.getPort() : sURL.getDefaultPort();
                                String prefix = new StringBuilder().append(sURL.getProtocol()).append("://")
                                        .append(sURL.getHost())
                                        .append(":")
                                        .append(port).toString();

                                if (!sLocRelative.isAbsolute()) {
                                    File path = new File(sURL.getPath());
                                    File parentPath = (path.isDirectory()) ? path : path.getParentFile();
                                    File absolutePath = new File(parentPath, sLocation);

                                    redirectedUrl = prefix + absolutePath.getAbsolutePath();

                                } else {
                                    redirectedUrl = prefix + sLocation;
                                }
                            }
                            redirectTo(res, redirectedUrl, extraHeaders);
                            return;
                        }
                        // Without a Location the 3xx answer is not an error code, so it falls
                        // through and is streamed like any other response.
                        Log.w(TAG, "Redirect response without locaton header " + req.getHeaderNames());
                    }

                    contentType = response.header("content-type");
                    if (!TextUtils.isEmpty(contentType)) {
                        contentType = contentType.toLowerCase(Locale.ENGLISH);
                    }
                    // Final URL after any redirects OkHttp followed; it is the base for playlist
                    // rewriting and for storing Set-Cookie values.
                    requestedUrl = response.request().url().toString();
                    // HLS is detected by MIME type or plain-text master/playlist .txt URLs (not
                    // for .ts URLs), then by octet-stream .gg URLs, then by a final path ending in
                    // .m3u8.
                    boolean playlistText = contentType != null && contentType.contains("text/plain")
                            && (url.contains("master.txt") || url.contains("playlist.txt"));
                    if ((MediaUtils.isHlsMimeType(contentType) || playlistText)
                            && (ext == null || !"ts".equalsIgnoreCase(ext))) {
                        isHlsContent = true;
                    } else if (contentType != null && contentType.equals("application/octet-stream") && url.endsWith(".gg")) {
                        isHlsContent = true;
                    } else {
                        try {
                            String path = new URI(requestedUrl).getPath();
                            isHlsContent = path != null && path.toLowerCase(Locale.ENGLISH).endsWith(".m3u8");
                        } catch (URISyntaxException e) {
                            Log.w(TAG, "Error parsing url " + urlToRequest);
                            isHlsContent = false;
                        }
                    }

                    if (isHlsContent) {
                        // A playlist body is decompressed here because it is parsed as text; gzip
                        // is matched as a substring, br exactly, and any other encoding is read
                        // raw.
                        String encoding = response.header("Content-Encoding");
                        InputStream rin = null;
                        try {
                            if (encoding != null && encoding.toLowerCase(Locale.ENGLISH).contains("gzip")) {
                                rin = new GZIPInputStream(response.body().byteStream());
                            } else if (encoding != null && encoding.toLowerCase(Locale.ENGLISH).equals("br")) {
                                rin = new BrotliInputStream(response.body().byteStream());
                            } else {
                                rin = response.body().byteStream();
                            }
                            // rin is closed as soon as rewritePlaylist() returns and before r is
                            // read, so the returned stream must not depend on rin.
                            r = PlaylistFilter.rewritePlaylist(this, new InputStreamReader(rin), requestedUrl, xForwarded, cachedHeaders);
                        } finally {
                            if (rin != null) {
                                rin.close();
                            }
                        }
                        isPlaylist = true;
                    } else {
                        // Non-playlist bodies pass through with a 1 MiB buffer and no decoding
                        // here; brotli is unwrapped in the header loop below.
                        r = new BufferedInputStream(response.body().byteStream(), 1024 * 1024);
                    }
                } catch (ProtocolException | SocketTimeoutException pe) {
                    Log.w(TAG, pe);
                    errored = true;
                    timedOut = pe instanceof SocketTimeoutException;
                    contentType = null;
                    requestedUrl = urlToRequest;
                    isHlsContent = false;
                    isPlaylist = false;
                    r = null;
                }

                boolean badResponse = errored || isErrorCode(rcode) || response == null;
                if (badResponse) {
                    logTiming(start, "serving video prox bad code ", reqid);
                    // A timeout on a URL that needs key replacement jumps straight to case 5 and
                    // skips the other retries, unless this URL already came from urlReplacements.
                    if (timedOut && needsKeyReplacement(url) && !replaced) {
                        Log.w(TAG, "Skipping other tries because of timeout");
                        serveVideoAttempt = 5;
                    }
                    // Each case retries through a recursive call with the next attempt: 1 uses the
                    // cached agent, the player's Referer and no Origin; 2 a fixed mobile browser
                    // agent; 3 a default media agent; 4 the cached agent; 5 the player's agent; 6
                    // lastKeyUrl. A break in case 4 or 5, or attempt 6 and above, serves the bad
                    // response as it is. This response stays open until the nested call returns
                    // and the finally here closes it.
                    switch (serveVideoAttempt) {
                        case 0:
                            Log.w(TAG, "Using 0");
                            serveVideo(req, res, headRequest, url, cachedHeaders, getUserAgent(cachedHeaders), 1, xForwarded, start, reqid);
                            return;
                        case 1:
                            Log.w(TAG, "Using 1");
                            serveVideo(req, res, headRequest, url, cachedHeaders,
                                    "Mozilla/5.0 (Linux; Android 5.1; Nexus 6 Build/LMY47E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.96 Mobile Safari/537.36",
                                    serveVideoAttempt+1, xForwarded, start, reqid);
                            return;
                        case 2:
                            Log.w(TAG, "Using 2");
                            serveVideo(req, res, headRequest, url, cachedHeaders, "stagefright/1.2", serveVideoAttempt+1, xForwarded, start, reqid);
                            return;
                        case 3: {
                            Log.w(TAG, "Using 3");
                            serveVideo(req, res, headRequest, url, cachedHeaders, getUserAgent(cachedHeaders), serveVideoAttempt+1, xForwarded, start, reqid);
                            return;
                        }
                        case 4:
                            Log.w(TAG, "Using 4");
                            // With no player agent there is nothing new to try, so the key swap of
                            // case 5 is skipped too.
                            if (requestUserAgent == null) {
                                Log.w(TAG, "Using 4 break");
                                break;
                            }
                            serveVideo(req, res, headRequest, url, cachedHeaders, requestUserAgent, serveVideoAttempt+1, xForwarded, start, reqid);
                            return;
                        case 5: {
                            Log.w(TAG, "Using 5");
                            if (!needsKeyReplacement(url)) {
                                Log.w(TAG, "Using 5 break");
                                break;
                            }
                            if (AppConfig.isDebug()) {
                                Log.i(TAG, "Replacing key " + url + " with " + lastKeyUrl);
                                Log.i(TAG, "cookies for key " + CookieUtils.getCookies(lastKeyUrl));
                            }
                            serveVideo(req, res, headRequest, lastKeyUrl, cachedHeaders, getUserAgent(cachedHeaders), serveVideoAttempt+1, xForwarded, start, reqid);
                            // Recorded after the nested call returns, whatever that call produced,
                            // so later first attempts for url use lastKeyUrl directly.
                            urlReplacements.put(url, lastKeyUrl);
                            return;
                        }
                        default:
                            break;
                    }
                }

                // Reached only when no response arrived and the retry ladder was used up or broke
                // off.
                if (response == null) {
                    Log.w(TAG, "Returning bad response because response is null");
                    ResponseUtils.sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                Headers headers = response.headers();

                // Normalizes the type for the player: non-media, non-HLS bodies become video/mp2t
                // for .ts and video/mp4 otherwise, and HLS without an HLS-looking type becomes
                // application/vnd.apple.mpegurl. After this contentType is never null.
                boolean isMedia = contentType != null && (contentType.contains("video/") || contentType.contains("image/"));
                if (!isMedia && !isHlsContent) {
                    if (!TextUtils.isEmpty(ext) && "ts".equalsIgnoreCase(ext)) {
                        contentType = "video/mp2t";
                    } else {
                        contentType = "video/mp4";
                    }
                } else if (isHlsContent) {
                    if (contentType == null || !contentType.contains("vnd.apple") && !contentType.contains("x-mpegurl")) {
                        contentType = "application/vnd.apple.mpegurl";
                    }
                }

                // Skips CORS and OkHttp's own headers and those whose values go to serveStream()
                // instead; Content-Encoding is dropped for HLS because the playlist was decoded
                // above.
                for (String name : headers.names()) {
                    if (name.equals("Access-Control-Allow-Origin") || name.contains("OkHttp")
                            || name.equals("Content-Length") || name.equals("Content-Type")
                            || name.equals("Content-Range") || name.equals("Date")) {
                        continue;
                    }
                    if (name.equals("Content-Encoding") && isHlsContent) {
                        continue;
                    }
                    for (String value : headers.values(name)) {
                        Locale locale = Locale.ENGLISH;
                        // A br Content-Encoding wraps the body in a brotli decoder and is not
                        // forwarded, since the player receives decoded bytes; chunked
                        // Transfer-Encoding is not forwarded either. Set-Cookie is stored rather
                        // than forwarded, ETag is never forwarded, and playlists get no copied
                        // headers at all.
                        if ("content-encoding".equals(name.toLowerCase(locale)) && "br".equals(value.toLowerCase(locale))) {
                            r = new BrotliInputStream(r);
                        } else if (!"transfer-encoding".equals(name.toLowerCase(locale)) || !"chunked".equals(value)) {
                            if ("Set-Cookie".equals(name)) {
                                setCookie(requestedUrl, value);
                            } else if (!isPlaylist && !"ETag".equals(name)) {
                                res.addHeader(name, value);
                            }
                        }
                    }
                }

                // -1 marks an unknown length, which playlists always keep because their rewritten
                // size differs from the upstream one.
                long contentLength = -1L;
                // The upstream Content-Length counts the encoded bytes, so a body decoded here from
                // brotli is sent with its length unknown.
                if (!isPlaylist && !(r instanceof BrotliInputStream)) {
                    String lengthHeader = headers.get("Content-Length");
                    if (!TextUtils.isEmpty(lengthHeader)) {
                        try {
                            contentLength = Long.parseLong(lengthHeader);
                        } catch (NumberFormatException nfe) {
                            Log.w(TAG, "Content length is not a number " + lengthHeader, nfe);
                            AppUtils.reportException(nfe);
                            // An unparseable length becomes 0, which also keeps onContentLength()
                            // from being called.
                            contentLength = 0L;
                        }
                    }
                }
                // Only successful video responses with a known positive length are reported to the
                // subclass.
                if (!badResponse && contentLength > 0L) {
                    if (contentType.startsWith("video")) {
                        onContentLength(urlToRequest, contentLength);
                    }
                }

                addCorsHeader(res);
                String lastModified = response.header("last-modified");
                ResponseUtils.ByteRange range = null;
                long totalLength = contentLength;
                // Playlists take their range from the player's request through parseRange(); other
                // bodies parse the upstream Content-Range, so bytes 100-199/1000 gives range 100
                // to 199 and totalLength 1000. A total of * fails parseLong, leaving range null
                // and totalLength equal to contentLength.
                if (isHlsContent) {
                    range = ResponseUtils.parseRange(req, contentLength);
                } else if (response.header("Content-Range") != null) {
                    String contentRange = response.header("Content-Range");
                    String[] parts = contentRange.split(" ");
                    if (parts.length != 2) {
                        AppUtils.reportException(new Exception("Unable to parse range " + contentRange));
                    } else {
                        String[] rangeAndTotal = parts[1].split("/");
                        if (rangeAndTotal.length != 2) {
                            AppUtils.reportException(new Exception("Unable to parse range " + contentRange));
                        } else {
                            try {
                                totalLength = Long.parseLong(rangeAndTotal[1]);
                                String[] bounds = rangeAndTotal[0].split("-");
                                if (bounds.length == 2) {
                                    long first = Long.parseLong(bounds[0]);
                                    long last = Long.parseLong(bounds[1]);
                                    range = new ResponseUtils.ByteRange(first, last);
                                } else {
                                    AppUtils.reportException(new Exception("Unable to parse range " + contentRange));
                                }
                            } catch (NumberFormatException nfe) {
                                Log.w(TAG, "Unable to parse number ", nfe);
                                AppUtils.reportException(new Exception("Unable to parse range " + contentRange));
                            }
                        }
                    }
                }

                logTiming(start, "serving video prox serve stream ", reqid);
                Log.i(TAG, "Sending stream");
                // The upstream status code, length, range, type and Date are handed to
                // serveStream(), which writes the response from r.
                ResponseUtils.serveStream(req, res, headRequest, r, contentLength, range, contentType, lastModified,
                        response.header("Date"), rcode, totalLength, false, 0);
                logTiming(start, "serving video prox done serve stream " + contentType + " ", reqid);
            } catch (IOException ioe) {
                Log.w(TAG, "error sending url " + url + " to " + req.getHeader("User-Agent"), ioe);
                ResponseUtils.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            } catch (Throwable t) {
                Log.w(TAG, "error sending url " + url, t);
                ResponseUtils.sendError(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                AppUtils.reportException(t);
                throw t;
            }
        } finally {
            // Closes the served stream before the upstream body, since r may wrap that body;
            // nothing is closed when no response was obtained.
            if (response!=null) {
                if (r != null) {
                    r.close();
                }
                ResponseBody rBody = response.body();
                if (rBody != null) {
                    rBody.close();
                }

            }
            // Every nested retry runs its own finally, so the debug average counts each attempt as
            // a separate serve.
            if (AppConfig.isDebug()) {

                long time = System.currentTimeMillis()-start;
                serveCount++;
                totalServeMillis += time;
                Log.i(TAG, reqid + " - serving video prox took "+time);
                Log.i(TAG, "serving video prox average "+totalServeMillis/serveCount);

            }
        }

    }

    /**
     * Stores an upstream Set-Cookie value for the final URL in the WebView cookie store; nothing
     * is stored when no CookieManager is available.
     */
    public static void setCookie(@NonNull String url, String cookie) {
        CookieManager cman = getCookieManager();
        if (cman != null) {
            cman.setCookie(url, cookie);
        }
    }

    /**
     * Overwrites the single global key URL, so the latest call wins across all requests and
     * instances.
     */
    public static void setKeyUrl(String k) {
        if (AppConfig.isDebug()) {
            Log.i(TAG, "Got key url " + k);
        }
        lastKeyUrl = k;
    }

    /**
     * True only when a different key URL is known and either PlaylistFilter classes that URL as a
     * key or the failing URL looks like one; with lastKeyUrl set, a failing seg.key qualifies,
     * while the failing URL equal to lastKeyUrl never does.
     */
    public static boolean needsKeyReplacement(String originalUrl) {
        return lastKeyUrl != null && !lastKeyUrl.equals(originalUrl) && (PlaylistFilter.isKeyUrl(lastKeyUrl) || originalUrl.contains(".key") || originalUrl.contains("securekey")
                || originalUrl.contains("givemethekey") || originalUrl.contains("/keys/")
                || originalUrl.contains("/key/")
                || originalUrl.contains("/mkeys/")
                || (originalUrl.contains("key") && originalUrl.contains(".file"))
                || originalUrl.contains("keys."));
    }

    /**
     * service() is overridden below without calling the superclass, so its dispatch never reaches
     * this method, doHead() or doPost().
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
    }

    /**
     * Subclass maps an upstream URL and its headers to a URL served by this proxy; here it turns
     * upstream redirects into proxy URLs.
     */
    public abstract String buildProxyUrl(@NonNull String url, @Nullable Map<String, String> extraHeaders, boolean firstTime, Map<String, ProxyEntry> registry);

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
    }

    @Override
    public String getServletInfo() {
        return "Copyright Example Media Co";
    }

    /**
     * Unlike getCachedHeaders(), returns the live cached map rather than a copy, so callers must
     * not change it.
     */
    protected final Map<String, String> peekCachedHeaders(String urlToRequest) {
        synchronized(headerCache)
        {
            if (headerCache.containsKey(urlToRequest)){
                return headerCache.get(urlToRequest);
            }
        }
        return null;

    }

    /**
     * Debug-only log of milliseconds since start, prefixed by reqid so interleaved requests can be
     * told apart.
     */
    public void logTiming(long start, String prefix, long reqid) {
        if (AppConfig.isDebug()) {
            Log.i(TAG, reqid + " - " + prefix +(System.currentTimeMillis()-start));
        }
    }

    /**
     * Called with the requested URL and its Content-Length for successful video responses.
     */
    protected abstract void onContentLength(String url, long max);

    /**
     * Entry point for every method: GET and forwarded or included requests proceed, HEAD and
     * OPTIONS proceed with headRequest set, and any other method gets 405. The second path segment
     * is the registry id, so /p/abc/video.mp4 looks up abc; fewer than two segments or an unknown
     * id gives 503.
     */
    @Override
    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Pre-increment, so the first request gets id 1.
        long reqid = ++requestCount;
        long start = System.currentTimeMillis();
        // Paired with TraceUtils.end() in the finally, so the trace section closes on every return
        // and exception.
        TraceUtils.begin("prox");
        String userAgent = req.getHeader("User-Agent");
        try {
            if (AppConfig.isDebug()) {
                Enumeration<String> headerNames = req.getHeaderNames();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    Log.i(TAG, "Header " + headerName + ":" + req.getHeader(headerName));
                }
            }
            boolean headRequest = false;

            if (req.getMethod().equalsIgnoreCase("get")
                    || req.getAttribute("javax.servlet.forward.request_uri") != null
                    || req.getAttribute("javax.servlet.include.request_uri") != null) {
                ;
            } else if (!req.getMethod().equalsIgnoreCase("head") && !req.getMethod().equalsIgnoreCase("options")) {
                ResponseUtils.sendMethodNotAllowed(res, req.getMethod());
                return;
            } else {
                headRequest = true;
            }
            String requestUrl = req.getRequestURL().toString();
            Log.i(TAG, "Got request from " + userAgent);

            // .srt requests are reported and, when the app has a subtitle URL, forwarded to its
            // local path; otherwise they continue as ordinary proxy requests.
            if (requestUrl.toLowerCase(Locale.ENGLISH).endsWith(".srt")) {
                AppUtils.reportException(new Exception("Got srt request " + req.getPathInfo() + " from  " + userAgent));
                String srtUrl = AppUtils.getApplication().getSubtitleUrl();
                if (!TextUtils.isEmpty(srtUrl)) {
                    Log.w(TAG, "redirect to subtitle");
                    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(AppUtils.getApplication().toLocalPath(srtUrl));
                    dispatcher.forward(req, res);
                    return;
                }
            }
            List<String> segments = Uri.parse(requestUrl).getPathSegments();

            logTiming(start, "serving video prox before id ", reqid);

            if (segments.size() <= 1) {
                Log.w(TAG, "Invalid req from " + userAgent);
                ResponseUtils.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            } else {
                ProxyEntry entry = UrlRegistry.getEntry(segments.get(1));
                logTiming(start, "serving video prox after id ", reqid);
                if (entry == null) {
                    Log.w(TAG, "Unable to get url from " + userAgent);
                    ResponseUtils.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    return;
                } else {
                    try {
                        Log.i(TAG, "Serving " + entry.getUrl() + " to " + userAgent);
                        String cachedUA = getUserAgent(entry.getHeaders());
                        String addr = req.getRemoteHost();
                        // The entry's cached agent wins; without one, a loopback client's own
                        // agent is used, and any other client gets the app default.
                        String uaToUse =(TextUtils.isEmpty(cachedUA) && "127.0.0.1".equals(addr))?req.getHeader("User-Agent"): ( TextUtils.isEmpty(cachedUA) ? AppUtils.getDefaultUserAgent() : cachedUA);

                        // Starts at attempt 0 with no forwarded address, so X-Forwarded-For can
                        // only come from a suffix inside the entry URL.
                        serveVideo(req, res, headRequest, entry.getUrl(), entry.getHeaders(), uaToUse, 0, null, start, reqid);
                        return;
                    } catch (IOException ioe) {
                        Log.w(TAG, "Unable to get read file " + entry.getUrl(), ioe);
                        ResponseUtils.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                        return;
                    }
                }
            }
        } finally {
            TraceUtils.end("prox");
        }
    }

}
