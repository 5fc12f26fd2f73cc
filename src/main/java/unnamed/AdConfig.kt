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

    /** The banner's ad unit (the image remote's banner). */
    @JvmStatic
    fun bannerAdUnitId(): String = RemoteConfig.getInstance()?.getString("android_banner_ad_unit") ?: ""

    /** Amazon bids for the banner unless the remote setting turns them off. */
    @JvmStatic
    fun isAmazonEnabled(): Boolean = RemoteConfig.getInstance()?.getString("android_amazon_enabled") != "false"
}
