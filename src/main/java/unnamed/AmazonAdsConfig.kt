package unnamed

/** Whether the Amazon ads SDK is set up at all, from the remote settings. */
object AmazonAdsConfig {
    @JvmStatic
    fun isEnabled(): Boolean = RemoteConfig.getInstance()?.getString("android_allow_amazon") != "false"
}
