/*
 * Helpers for work that must run on the main (UI) thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class ActivityUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Posts the action to the main thread, also when called from it. */
    public static void runOnUiThread(Runnable action) {
        handler.post(action);
    }

    /** True on the main thread. */
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
