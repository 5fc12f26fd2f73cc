package unnamed

/**
 * The interstitial's ad unit and switches, from the remote settings.
 */
object AdConfig {
    @JvmStatic
    fun adUnitId(): String = RemoteConfig.getInstance()?.getString("android_interstitial_ad_unit") ?: ""

    @JvmStatic
    fun isInterstitialEnabled(): Boolean =
        RemoteConfig.getInstance()?.getString("android_interstitial_enabled") != "false"

    /** Only triggers with this id may show an interstitial. */
    @JvmStatic
    fun currentTriggerId(): Int =
        RemoteConfig.getInstance()?.getString("android_interstitial_trigger")?.toIntOrNull() ?: 0
}
