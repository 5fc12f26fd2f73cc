/*
 * HTTP client set-up shared by the app: the WebView's cookies are sent with each request, and
 * responses are cached in the app's cache folder.
 */
package unnamed;

import android.webkit.CookieManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class CookieUtils {
    private static Cache cache;

    public static synchronized Cache getCache() {
        if (cache == null) {
            cache = new Cache(new File(AppUtils.getApplication().getCacheDir(), "http"), 10 * 1024 * 1024);
        }
        return cache;
    }

    public static String getCookies(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /** Sends the WebView's cookies for each URL; the name tells the client's use in the log. */
    public static void configureClient(OkHttpClient.Builder builder, String name) {
        AppUtils.log("Configuring HTTP client " + name);
        builder.cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> list = new ArrayList<>();
                String cookies = getCookies(url.toString());
                if (cookies != null) {
                    for (String part : cookies.split(";")) {
                        Cookie cookie = Cookie.parse(url, part.trim());
                        if (cookie != null) {
                            list.add(cookie);
                        }
                    }
                }
                return list;
            }
        });
    }

    /** A client that sends the WebView's cookies. */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        configureClient(builder, "Client");
        return builder.build();
    }

    /** Whether the active network is Wi-Fi. */
    public static boolean isWifiConnected(android.content.Context context) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** Runs the request with the headers and the WebView's cookies; responses are cached when useCache. */
    public static okhttp3.Response executeRequest(String url, java.util.Map<String, String> headers, String method,
            okhttp3.RequestBody body, boolean useCache) throws java.io.IOException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        configureClient(builder, "Request");
        if (useCache) {
            builder.cache(getCache());
        }
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url).method(method, body);
        for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        return builder.build().newCall(request.build()).execute();
    }

    /** A Content-Type without its parameters: "video/mp4; codecs=x" gives "video/mp4". */
    public static String normalizeMimeType(String contentType) {
        int end = contentType.indexOf(';');
        return (end < 0 ? contentType : contentType.substring(0, end)).trim();
    }

    /** Told of the system's Wi-Fi network-state broadcasts while added. */
    public interface Listener {
        void onNetworkChanged(android.content.Intent intent);
    }

    private static final java.util.List<Listener> networkListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static android.content.BroadcastReceiver networkReceiver;

    /** The first listener registers the network-state receiver. */
    public static synchronized void addListener(Listener listener) {
        networkListeners.add(listener);
        if (networkReceiver == null) {
            networkReceiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, android.content.Intent intent) {
                    for (Listener l : networkListeners) {
                        l.onNetworkChanged(intent);
                    }
                }
            };
            AppUtils.getApplication().registerReceiver(networkReceiver, new android.content.IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    /** The last listener removed unregisters the receiver. */
    public static synchronized void removeListener(Listener listener) {
        networkListeners.remove(listener);
        if (networkListeners.isEmpty() && networkReceiver != null) {
            AppUtils.getApplication().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /** This device's address on the local network (IPv4 when asked), or the loopback address when it has none. */
    public static String getLocalAddress(boolean ipv4) {
        try {
            for (java.net.NetworkInterface nif : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (java.net.InetAddress address : java.util.Collections.list(nif.getInetAddresses())) {
                    if (address.isSiteLocalAddress() && (!ipv4 || address instanceof java.net.Inet4Address)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (java.net.SocketException e) {
            AppUtils.reportException(e);
        }
        return "127.0.0.1";
    }

    /** A URL through the local server's media proxy (for devices that cannot send the page's headers). */
    public static String proxyUrl(String url) {
        return ProxyServlet.buildUrl(url, null, false, null);
    }

    /** The DIAL launch parameter that tells a receiver app where the phone's server is. */
    public static String getLaunchParameter() {
        int port = AppUtils.getPort();
        return "code=http://" + getLocalAddress(true) + (port != 30001 ? ":" + port : "");
    }

    /** One request (body may be null); its response (body closed), or null when it cannot be sent. */
    public static okhttp3.Response sendRequest(String url, java.util.Map<String, String> headers, String method, okhttp3.RequestBody body, boolean followRedirects) {
        okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url).method(method, body);
        if (headers != null) request.headers(okhttp3.Headers.of(headers));
        try (okhttp3.Response response = createClient().newBuilder().followRedirects(followRedirects).build().newCall(request.build()).execute()) {
            return response;
        } catch (java.io.IOException | IllegalArgumentException e) {
            AppUtils.log("Request failed " + url + " " + e);
            return null;
        }
    }
}
