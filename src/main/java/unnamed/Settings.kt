package unnamed

import android.preference.PreferenceManager
import com.garvelin.cast.webvideo.NightMode

/** Preference key of the stored night mode, one of the [NightMode] values. */
const val NIGHT_MODE_KEY = "night_mode"

fun getNightMode(): NightMode = NightMode.fromValue(
    PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication())
        .getInt(NIGHT_MODE_KEY, NightMode.SYSTEM.value))
