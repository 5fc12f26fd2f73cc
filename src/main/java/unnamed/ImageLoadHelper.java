/*
 * What the lists and screens hand to Glide, and whether Glide may load for a context.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class ImageLoadHelper {
    /** Glide refuses loads for a finishing or destroyed activity; other contexts can always load. */
    public static boolean canLoadImage(Context context) {
        return !(context instanceof Activity) || ActivityUtils.isActivityValid((Activity) context);
    }

    /** The address itself for the app's own server (local), else the address with its site's cookies. */
    public static Object getImageModel(String url, boolean local) {
        String cookies = local ? null : CookieUtils.getCookies(url);
        if (cookies == null || cookies.isEmpty()) {
            return url;
        }
        return new GlideUrl(url, new LazyHeaders.Builder().addHeader("Cookie", cookies).build());
    }
}
