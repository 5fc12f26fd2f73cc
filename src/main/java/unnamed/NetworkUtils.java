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
}
