package unnamed

import android.preference.PreferenceManager
import com.garvelin.cast.webvideo.NightMode

/** Preference key of the stored night mode, one of the [NightMode] values. */
const val NIGHT_MODE_KEY = "night_mode"

fun getNightMode(): NightMode = NightMode.fromValue(
    PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication())
        .getInt(NIGHT_MODE_KEY, NightMode.SYSTEM.value))

/** The search engines whose suggestions the browser shows. */
enum class SearchEngine { GOOGLE, BAIDU }

/** Preference key of the search engine, a [SearchEngine] name. */
const val SEARCH_ENGINE_KEY = "search_engine"

fun getSearchEngine(): SearchEngine? = PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication())
    .getString(SEARCH_ENGINE_KEY, null)?.let { name -> SearchEngine.values().find { it.name == name } }
