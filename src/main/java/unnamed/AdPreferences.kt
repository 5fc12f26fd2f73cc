package unnamed

import android.app.Activity
import android.content.Context

/**
 * The app's ad settings ([AppUtils.prefs]): whether ads are on (off once removed by a purchase),
 * the interstitial timing from the remote settings, the session and last-interstitial times, and
 * the video ad mode chosen in [VideoAdModeDialog].
 */
class AdPreferences(context: Context) : VideoAdModeDialog.ModeListener {
    private val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun adsAllowed(): Boolean = !prefs.getBoolean(KEY_ADS_REMOVED, false)

    /** When true, the first interstitial of a later session waits only for the interval. */
    fun isInterstitialSuppressed(): Boolean = remote("android_interstitial_suppressed") == "true"

    fun sessionStartTime(): Long = prefs.getLong(KEY_SESSION_START, 0L)

    var lastInterstitialTime: Long
        get() = prefs.getLong(KEY_LAST_INTERSTITIAL, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_INTERSTITIAL, value).apply()

    fun isFirstSession(): Boolean = prefs.getInt(KEY_SESSIONS, 0) <= 1

    /** Milliseconds between interstitials. */
    val interval: Long
        get() = remote("android_interstitial_interval")?.toLongOrNull() ?: 180000L

    /** Milliseconds from a later session's start to its first interstitial. */
    val delay: Long
        get() = remote("android_interstitial_delay")?.toLongOrNull() ?: 60000L

    fun notifyAdDismissed(activity: Activity, withoutAction: Boolean) {
        AppUtils.logEvent("interstitial_dismissed", activity.javaClass.simpleName, withoutAction.toString())
    }

    /** Called once at app start: a new session begins now. */
    fun startSession() {
        prefs.edit().putLong(KEY_SESSION_START, System.currentTimeMillis())
            .putInt(KEY_SESSIONS, prefs.getInt(KEY_SESSIONS, 0) + 1).apply()
    }

    override fun onModeSelected(mode: Int) {
        prefs.edit().putInt(KEY_VIDEO_AD_MODE, mode).apply()
    }

    override fun getMode(): Int = prefs.getInt(KEY_VIDEO_AD_MODE, 0)

    private fun remote(key: String): String? = RemoteConfig.getInstance()?.getString(key)

    companion object {
        const val PREFERENCES = "ad_prefs"
        const val KEY_ADS_REMOVED = "ads_removed"
        private const val KEY_SESSION_START = "session_start"
        private const val KEY_SESSIONS = "sessions"
        private const val KEY_LAST_INTERSTITIAL = "last_interstitial"
        private const val KEY_VIDEO_AD_MODE = "video_ad_mode"
    }
}
