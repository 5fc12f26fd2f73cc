// Stand-in for Unity Ads' configuration types: Configuration (the retry settings, the token, and
// configUrl, the address the configuration is loaded from), its experiments, ErrorState,
// InitRequestType, the init metric sender and the privacy answer's store.
package com.unity3d.services.core.configuration

import com.unity3d.services.core.request.metrics.Metric
import com.unity3d.services.core.request.metrics.SDKMetrics
import org.json.JSONObject
import java.io.File

class Configuration() {
    var configUrl: String? = null
    var experiments = Experiments(false)
    var retryDelay: Long = 5000
    var maxRetries: Int = 6
    var retryScalingFactor: Double = 2.0
    var networkErrorTimeout: Long = 60000
    var unifiedAuctionToken: String? = null
    private var json = JSONObject()

    constructor(json: JSONObject) : this() {
        this.json = json
        experiments = Experiments(json.optBoolean("privacyRequestEnabled"))
        retryDelay = json.optLong("retryDelay", retryDelay)
        maxRetries = json.optInt("maxRetries", maxRetries)
        retryScalingFactor = json.optDouble("retryScalingFactor", retryScalingFactor)
        networkErrorTimeout = json.optLong("networkErrorTimeout", networkErrorTimeout)
        unifiedAuctionToken = json.optString("unifiedAuctionToken").ifEmpty { null }
    }

    // The cache folder on Android
    fun saveToDisk() {
        File(System.getProperty("java.io.tmpdir"), "UnityAdsConfiguration.json").writeText(json.toString())
    }
}

class Experiments(val isPrivacyRequestEnabled: Boolean)

enum class ErrorState { NetworkConfigRequest }

enum class InitRequestType { TOKEN, PRIVACY }

class InitializeEventsMetricSender private constructor() {
    fun onRetryConfig() {
        SDKMetrics.getInstance().sendMetric(Metric("native_retry_config"))
    }

    companion object {
        private val instance = InitializeEventsMetricSender()

        fun getInstance() = instance
    }
}

class PrivacyConfigStorage private constructor() {
    @Volatile
    var privacyConfig: JSONObject? = null

    companion object {
        private val instance = PrivacyConfigStorage()

        fun getInstance() = instance
    }
}
