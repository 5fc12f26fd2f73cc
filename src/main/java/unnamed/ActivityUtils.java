/*
 * Screen, main-thread and background-thread helpers.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityUtils {
    private static final ExecutorService background = Executors.newCachedThreadPool();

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

    /** Runs the task on a background thread. */
    public static void runInBackground(Runnable task) {
        background.execute(task);
    }

    /** Runs the task on the main thread: at once when called there, else posted to it. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            getHandler().post(task);
        }
    }

    /** Throws when called on the main thread, for work that may block. */
    public static void assertBackgroundThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Called on the main thread");
        }
    }

    /** Density-independent pixels in pixels of the screen. */
    public static int dpToPx(int dp) {
        return Math.round(dp * AppUtils.getApplication().getResources().getDisplayMetrics().density);
    }

    /** True on the main thread. */
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Shows the view's text in a toast, e.g. a title too long for its row. */
    public static void showTextToast(TextView view) {
        Toast.makeText(view.getContext(), view.getText(), Toast.LENGTH_SHORT).show();
    }

    /** Copies the view's text to the clipboard. */
    public static void copyText(TextView view) {
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, view.getText()));
        showTextToast(view);
    }

    /** Shows the views when visible is true, else hides them (GONE). */
    public static void setVisible(boolean visible, android.view.View... views) {
        for (android.view.View view : views) {
            view.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    /** One click listener for all the views. */
    public static void setOnClickListener(android.view.View.OnClickListener listener, android.view.View... views) {
        for (android.view.View view : views) {
            view.setOnClickListener(listener);
        }
    }

    /** A screen of at least 600dp on its shorter side. */
    public static boolean isTablet(android.content.Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Points a tap target at the view, with the title and description texts. */
    public static com.getkeepsafe.taptargetview.TapTargetView showTapTarget(Activity activity, android.view.View view, int title,
            int description, com.getkeepsafe.taptargetview.TapTargetView.Listener listener) {
        return com.getkeepsafe.taptargetview.TapTargetView.showFor(activity, com.getkeepsafe.taptargetview.TapTarget.forView(view,
                activity.getString(title), activity.getString(description)), listener);
    }

    /** Reports a call off the main thread, for work on the UI's state. */
    public static void assertUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppUtils.reportException(new IllegalStateException("Called off the main thread"));
        }
    }
}
