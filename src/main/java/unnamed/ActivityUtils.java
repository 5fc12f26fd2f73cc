/*
 * Screen and main-thread helpers.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ActivityUtils {
    /** A handler on the main thread. */
    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /** True while the activity is neither finishing nor destroyed. */
    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Posts the action to the main thread, also when called from it. */
    public static void runOnUiThread(Runnable action) {
        getHandler().post(action);
    }
}
