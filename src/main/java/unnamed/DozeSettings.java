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
}
