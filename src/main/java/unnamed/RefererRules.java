/*
 * Rules the proxy applies by the page (Referer) a video came from.
 */
package unnamed;

import android.net.Uri;

public class RefererRules {
    /**
     * Whether requests from this page must carry an Accept-Language header: its host is one of the
     * hosts listed, comma-separated, in the remote setting "accept_language_referers".
     */
    public static boolean needsAcceptLanguage(String referer) {
        RemoteConfig config = RemoteConfig.getInstance();
        String hosts = config == null ? null : config.getString("accept_language_referers");
        String host = Uri.parse(referer).getHost();
        if (hosts == null || host == null) {
            return false;
        }
        for (String listed : hosts.split(",")) {
            String h = listed.trim();
            if (!h.isEmpty() && (host.equals(h) || host.endsWith("." + h))) {
                return true;
            }
        }
        return false;
    }
}
