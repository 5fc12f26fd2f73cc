/*
 * App-wide flags.
 */
package unnamed;

import android.content.pm.ApplicationInfo;

public class AppConfig {
    /** True once a screen has set its own result, so that Intro.finish() leaves it alone. */
    public static boolean resultHandled;

    /** A debuggable build. */
    public static boolean isDebug() {
        return AppUtils.getApplication() != null
                && (AppUtils.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The Accept-Language value sent where a site needs one: the device's language. */
    public static String getAcceptLanguage() {
        return java.util.Locale.getDefault().toLanguageTag();
    }

    /** When true, search suggestions are requested without the WebView's cookies. */
    public static final boolean DISABLE_COOKIES = false;

    /** The window's status bar colour can be set (API 21+). */
    public static boolean supportsStatusBarColor = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

    /** Shared-element transitions between screens are available (API 21+). */
    public static boolean supportsSceneTransitions = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

    /** This build carries ads (whether they show also depends on the purchase and consent). */
    public static boolean isAdsEnabled() {
        return true;
    }

    /** The device has doze (idle) mode, so the casting notification watches it. */
    public static final boolean dozeSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;

    /** Services may be started as foreground services (when a plain start is refused). */
    public static final boolean foregroundServiceEnabled = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;

    /** The app's process is in the foreground (a screen of it is shown). */
    public static boolean isAppInForeground(android.content.Context context) {
        android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo();
        android.app.ActivityManager.getMyMemoryState(info);
        return info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /** No battery warning is needed: the system already exempts the app from battery optimization. */
    public static boolean isBatteryWarningSuppressed(android.content.Context context) {
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Whether the app runs on a TV (no volume keys of its own, player options). */
    public static boolean isTv;
}
