/*
 * The app's settings store (the default shared preferences) and the few settings written from
 * outside the settings screen.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DozeSettings {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Whether the subtitles were turned off by the user (false once a subtitle is applied). */
    public static void updateSubtitleState(Context context, boolean off) {
        putBoolean(context, "pref_subtitles_off", off);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /** The user chose not to be warned about battery saving again. */
    public static boolean isDozeWarningIgnored(Context context) {
        return getPreferences(context).getBoolean("pref_doze_warning_ignored", false);
    }

    public static void setDozeWarningIgnored(Context context, boolean ignored) {
        putBoolean(context, "pref_doze_warning_ignored", ignored);
    }

    /** The player screen's hint at the battery warning was seen. */
    public static boolean isPlaybackHintShown(Context context) {
        return getPreferences(context).getBoolean("pref_playback_hint_shown", false);
    }

    public static void setPlaybackHintShown(Context context, boolean shown) {
        putBoolean(context, "pref_playback_hint_shown", shown);
    }
}
