/*
 * Where the player screens may load pictures and what they load them from.
 */
package unnamed;

import android.content.Context;

public class ImageLoadHelper {
    /** Pictures load unless the data saver of the system restricts background data. */
    public static boolean canLoadImages(Context context) {
        android.net.ConnectivityManager cm = context.getSystemService(android.net.ConnectivityManager.class);
        return cm == null || cm.getRestrictBackgroundStatus() != android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** What to load: the local server's thumbnail of it when asked, a local path as a file, else the URL. */
    public static Object resolveImage(String url, boolean thumbnail) {
        if (thumbnail) {
            return ThumbnailServlet.createThumbnailAddress(url, ThumbnailServlet.getLargestSize(), true);
        }
        return url.startsWith("/") ? new java.io.File(url) : url;
    }
}
