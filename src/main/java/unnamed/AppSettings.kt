package unnamed

import android.preference.PreferenceManager

/** The app's switches kept in the default preferences. */
object AppSettings {
    const val IGNORE_VARIANTS_KEY = "ignore_variants"

    /** When on, a master playlist that lists separate audio keeps its own source instead of its variants. */
    @JvmStatic
    fun shouldIgnoreVariants(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication()).getBoolean(IGNORE_VARIANTS_KEY, false)
}
