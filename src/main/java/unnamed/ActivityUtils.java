/*
 * Screen and main-thread helpers.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityUtils {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    /** Runs the task on a background thread. */
    public static void runInBackground(Runnable task) {
        background.execute(task);
    }

    /** Runs the task on the main thread: at once when called there, else posted to it. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /** Throws when called on the main thread, for work that may block. */
    public static void assertBackgroundThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Called on the main thread");
        }
    }
}
