// Stand-in for Unity Ads' configuration loaders: the request factory POSTs the device info to the
// configuration's configUrl; a 5xx answer or a network fault is thrown (worth a retry), a 4xx answer
// goes to the listener's onError, a 2xx answer is the configuration (or, first, the privacy answer).
package com.unity3d.services.core.configuration

import com.unity3d.services.core.device.reader.DeviceInfoData
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

interface IConfigurationLoaderListener {
    fun onSuccess(configuration: Configuration)

    fun onError(errorMsg: String)
}

interface IConfigurationLoader {
    fun loadConfiguration(listener: IConfigurationLoaderListener)
}

class ConfigurationRequestFactory(private val configuration: Configuration, private val deviceInfoData: DeviceInfoData) {

    // Answers the status and body; throws on a network fault or a server error
    fun send(): Pair<Int, String> {
        val connection = URL(configuration.configUrl ?: throw IOException("No configUrl")).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(deviceInfoData.toJson().toString().toByteArray()) }
            val code = connection.responseCode
            if (code >= 500) throw IOException("Configuration request failed: HTTP $code")
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            return code to (stream?.use { it.readBytes().decodeToString() } ?: "")
        } finally {
            connection.disconnect()
        }
    }
}

class ConfigurationLoader(private val requestFactory: ConfigurationRequestFactory) : IConfigurationLoader {
    override fun loadConfiguration(listener: IConfigurationLoaderListener) {
        val (code, body) = requestFactory.send()
        if (code >= 400) listener.onError("Configuration request refused: HTTP $code $body")
        else listener.onSuccess(Configuration(JSONObject(body)))
    }
}

class PrivacyConfigurationLoader(
    private val configurationLoader: IConfigurationLoader,
    private val requestFactory: ConfigurationRequestFactory,
    private val privacyConfigStorage: PrivacyConfigStorage
) : IConfigurationLoader {
    override fun loadConfiguration(listener: IConfigurationLoaderListener) {
        val (code, body) = requestFactory.send()
        if (code >= 400) return listener.onError("Privacy request refused: HTTP $code $body")
        privacyConfigStorage.privacyConfig = JSONObject(body)
        configurationLoader.loadConfiguration(listener)
    }
}
