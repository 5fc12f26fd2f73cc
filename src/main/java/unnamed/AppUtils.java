/*
 * The app's static helpers: the Application instance, storage, and the one place where errors,
 * log lines and analytics events are reported (to the log; no analytics service is rebuilt).
 */
package unnamed;

import android.util.Log;

import com.garvelin.cast.webvideo.WebVideoCasterApplication;

import java.io.File;

public class AppUtils {
    private static final String TAG = "AppUtils";
    private static WebVideoCasterApplication application;

    public static WebVideoCasterApplication getApplication() {
        return application;
    }

    public static void setApplication(WebVideoCasterApplication app) {
        application = app;
    }

    public static File getStorageDir() {
        return application.getFilesDir();
    }

    public static void reportException(Throwable error) {
        Log.w(TAG, "Reported", error);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logEvent(String name) {
        logEvent(name, null, null);
    }

    public static void logEvent(String name, String label, String value) {
        Log.i(TAG, "Event " + name + " " + label + " " + value);
    }

    /** The app's ad settings. */
    public static AdPreferences prefs() {
        return new AdPreferences(application);
    }
}
