/*
 * Loads the SDK configuration on the default dispatcher, running each network load on the IO
 * dispatcher, and returns it wrapped in a Result. A ConfigurationLoader is built from a token-type
 * device info request. When the privacy-request experiment is on, that loader is wrapped in a
 * PrivacyConfigurationLoader that also gets a privacy-type request and the shared
 * PrivacyConfigStorage. Loading first runs under withRetry; if that fails,
 * InitializeStateNetworkError is invoked and, when it succeeds, one last load is tried. Each
 * successful load stores the configuration in the local tempConfig, saves it to disk and sets the
 * init token, and any non-cancellation error becomes a failed Result.
 */
package com.unity3d.services.core.domain.task

import com.unity3d.services.ads.token.TokenStorage
import com.unity3d.services.core.configuration.Configuration
import com.unity3d.services.core.configuration.ConfigurationLoader
import com.unity3d.services.core.configuration.ConfigurationRequestFactory
import com.unity3d.services.core.configuration.ErrorState
import com.unity3d.services.core.configuration.IConfigurationLoader
import com.unity3d.services.core.configuration.IConfigurationLoaderListener
import com.unity3d.services.core.configuration.InitRequestType
import com.unity3d.services.core.configuration.InitializeEventsMetricSender
import com.unity3d.services.core.configuration.PrivacyConfigStorage
import com.unity3d.services.core.configuration.PrivacyConfigurationLoader
import com.unity3d.services.core.device.reader.DeviceInfoDataFactory
import com.unity3d.services.core.domain.ISDKDispatchers
import com.unity3d.services.core.extensions.AbortRetryException
import com.unity3d.services.core.extensions.withRetry
import com.unity3d.services.core.request.metrics.SDKMetrics
import com.unity3d.services.core.request.metrics.TSIMetric
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

class InitializeStateConfigWithLoader(
    private val dispatchers: ISDKDispatchers,
    private val initializeStateNetworkError: InitializeStateNetworkError
) : BaseTask<InitializeStateConfigWithLoader.Params, Result<Configuration>> {

    override suspend fun doWork(params: Params): Result<Configuration> {
        return withContext(dispatchers.default) {
            try {

                // Default value that the listeners overwrite; it is what the success paths return.
                var tempConfig = Configuration()
                val privacyConfigStorage = PrivacyConfigStorage.getInstance()
                val deviceInfoDataFactory = DeviceInfoDataFactory()

                var configLoader: IConfigurationLoader = ConfigurationLoader(ConfigurationRequestFactory(params.config, deviceInfoDataFactory.getDeviceInfoData(InitRequestType.TOKEN)))
                // With the privacy experiment off, the plain token-request loader is used
                // directly.
                if (params.config.experiments.isPrivacyRequestEnabled) {
                    configLoader = PrivacyConfigurationLoader(
                        configLoader,
                        ConfigurationRequestFactory(params.config, deviceInfoDataFactory.getDeviceInfoData(InitRequestType.PRIVACY)),
                        privacyConfigStorage
                    )
                }

                val tempInitValue: Result<Unit> = runCatching {
                    // Delay, retry count and scaling factor come from the incoming config, and the
                    // passed InitializationException carries ErrorState.NetworkConfigRequest.
                    withRetry(params.config.retryDelay, params.config.maxRetries, params.config.retryScalingFactor, InitializationException(ErrorState.NetworkConfigRequest, Exception(), params.config)) { retryCount ->
                        if (retryCount > 0) {
                            // A retryCount of 0 is the first attempt, so the retry metric is sent
                            // only from the second attempt on.
                            InitializeEventsMetricSender.getInstance().onRetryConfig()
                        }
                        withContext(dispatchers.io) {
                            configLoader.loadConfiguration(object : IConfigurationLoaderListener {
                                override fun onSuccess(configuration: Configuration) {
                                    tempConfig = configuration
                                    configuration.saveToDisk()
                                    TokenStorage.setInitToken(tempConfig.unifiedAuctionToken)
                                }

                                override fun onError(errorMsg: String) {
                                    SDKMetrics.getInstance().sendMetric(TSIMetric.newEmergencySwitchOff())
                                    // The listener has no return value, so it reports the error by
                                    // throwing out of the retry block after sending the emergency
                                    // switch-off metric.
                                    throw AbortRetryException(errorMsg)
                                }
                            })
                        }
                    }
                }

                // Any exception from the retry block, including the abort, ends up as a failed
                // tempInitValue and falls through to the network-error step.
                if (tempInitValue.isSuccess) {
                    return@withContext Result.success(tempConfig)
                }

                // Only the success flag of this task's result is used; its value is ignored.
                val isConnectedEvents = initializeStateNetworkError.invoke(InitializeStateNetworkError.Params(params.config)).isSuccess

                if (isConnectedEvents) {
                    InitializeEventsMetricSender.getInstance().onRetryConfig()
                    // One more attempt once connected events arrived
                    withContext(dispatchers.io) {
                        configLoader.loadConfiguration(object : IConfigurationLoaderListener {
                            override fun onSuccess(configuration: Configuration) {
                                tempConfig = configuration
                                configuration.saveToDisk()
                                TokenStorage.setInitToken(tempConfig.unifiedAuctionToken)
                            }

                            override fun onError(errorMsg: String) {
                                SDKMetrics.getInstance().sendMetric(TSIMetric.newEmergencySwitchOff())
                                // Unlike the retry loop, a failure here throws
                                // InitializationException directly, and the Throwable handler
                                // below turns it into Result.failure.
                                throw InitializationException(ErrorState.NetworkConfigRequest, Exception(errorMsg), params.config)
                            }
                        })
                    }
                } else {
                    throw InitializationException(ErrorState.NetworkConfigRequest, Exception("No connected events within the timeout!"), params.config)
                }

                // Reached after the final load returns without its listener throwing.
                Result.success(tempConfig)
            } catch (e: CancellationException) {
                // Cancellation is propagated instead of being wrapped in the result
                throw e
            } catch (e: Throwable) {
                // Catches the InitializationExceptions thrown above as well as loader or metric
                // errors, so callers receive a Result instead of an exception.
                Result.failure(e)
            }
        }
    }

    /**
     * This one configuration supplies the retry settings and the experiment flag, and it is
     * attached to every InitializationException.
     */
    data class Params(val config: Configuration) : BaseParams
}
