/*
 * Network state helpers.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppUtils.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The user's setting to download only over Wi-Fi (off by default). */
    public static boolean isDownloadOnWifiOnly() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication())
                .getBoolean("download_wifi_only", false);
    }

    /** The charset named in a Content-Type value ("text/plain; charset=UTF-8" gives "UTF-8"), or null. */
    public static String getCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return null;
    }
}
