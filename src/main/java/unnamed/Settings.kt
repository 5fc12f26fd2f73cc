package unnamed

import android.preference.PreferenceManager
import com.garvelin.cast.webvideo.NightMode
import com.garvelin.cast.webvideo.WebVideoCasterApplication

/** Preference key of the stored night mode, one of the [NightMode] values. */
const val NIGHT_MODE_KEY = "night_mode"

fun getNightMode(): NightMode = NightMode.fromValue(
    PreferenceManager.getDefaultSharedPreferences(WebVideoCasterApplication.getInstance())
        .getInt(NIGHT_MODE_KEY, NightMode.SYSTEM.value))
