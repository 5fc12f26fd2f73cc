package com.connectsdk.service

import android.util.Log
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider
import com.connectsdk.service.config.ServiceConfig
import org.json.JSONException
import org.json.JSONObject
import unnamed.AppConfig
import unnamed.AppUtils
import unnamed.Capability
import unnamed.CommandSubscription
import unnamed.DialLaunchParams
import unnamed.DialLaunchResult
import unnamed.DialService
import unnamed.HttpConnection
import unnamed.KeyControl
import unnamed.MediaControl
import unnamed.MediaPlayer
import unnamed.ResponseHelper
import unnamed.ResponseListener
import unnamed.ServiceCommand
import unnamed.ServiceDescription
import unnamed.ServiceError
import unnamed.TemplateUtils
import unnamed.TextInputControl
import unnamed.UrlEncoder
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder

abstract class RokuServiceBase(serviceDescription: ServiceDescription, serviceConfig: ServiceConfig) : DeviceService(serviceDescription, serviceConfig), DialService, MediaPlayer, MediaControl, KeyControl, TextInputControl
{
    // Joins the report servlet's base URL with this service's UUID hash, so each device gets its
    // own callback address; getWelcomeParams sends it to the device.
    protected fun getCallbackUrl(): String
    {
        return RokuChannelService.ReportServlet.callbackBaseUrl() + getServiceUUIDHash()
    }

    // The three open level methods feed getCapabilitySupport, so a subclass can change one
    // capability group without touching the mapping.
    open fun getKeyControlCapabilityLevel(): Capability.Priority
    {
        return Capability.Priority.HIGH
    }

    open fun getLauncherCapabilityLevel(): Capability.Priority
    {
        return Capability.Priority.HIGH
    }

    val welcomeMessage: String?
        get() {
            val accountName: String? = AppUtils.getApplication().getAccountName()
            // a name that the encoder would change is not sent
            return if (accountName != null && UrlEncoder.encode(accountName) != accountName) ""
            else accountName
        }

    open fun getTextInputCapabilityLevel(): Capability.Priority
    {
        return Capability.Priority.HIGH
    }

    override fun getVolumeScale(): Float
    {
        return 1.0f
    }

    // Maps each implemented interface to its priority. DialService answers with the launcher
    // level, and any other class is NOT_SUPPORTED.
    override fun getCapabilitySupport(clazz: Class<out Capability>): Capability.Priority
    {
        return if (clazz == MediaPlayer::class.java) getMediaPlayerPriority() else if (clazz == MediaControl::class.java) getMediaControlPriority() else if (clazz == DialService::class.java) getLauncherCapabilityLevel() else if (clazz == TextInputControl::class.java) getTextInputCapabilityLevel() else if (clazz == KeyControl::class.java) getKeyControlCapabilityLevel() else Capability.Priority.NOT_SUPPORTED
    }

    override fun getActiveApp(listener: DialService.ActiveAppListener)
    {
        val callback: ResponseListener<Any?> = ActiveAppCallback(listener)
        // The request goes to /query/active-app with an explicit GET, and ActiveAppCallback
        // reduces the reply to its first app.
        val uri: String = buildUrl("query", "active-app")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, callback)
        command.method = "GET"
        command.send()
    }

    inner class LaunchSession : DialLaunchResult() {
    }

    override fun setServiceDescription(serviceDescription: ServiceDescription)
    {
        super.setServiceDescription(serviceDescription)
        // The port is overwritten after super stores the description and before fetchInstalledApps
        // runs, because that query builds its URL from the description. In the reverse order the
        // query would use whatever port the description held before.
        getServiceDescription()?.setPort(8060)
        fetchInstalledApps()
    }

    override fun updateCapabilitiesList()
    {
        // Only the fixed set is declared here. The per-app Launcher entries arrive later,
        // asynchronously, through fetchInstalledApps and addCapabilities.
        var capabilities = mutableListOf<String>()
        capabilities.add("KeyControl.Up")
        capabilities.add("KeyControl.Down")
        capabilities.add("KeyControl.Left")
        capabilities.add("KeyControl.Right")
        capabilities.add("KeyControl.OK")
        capabilities.add("KeyControl.Back")
        capabilities.add("KeyControl.Home")
        capabilities.add("KeyControl.SendKey")
        capabilities.add("Launcher.App")
        capabilities.add("Launcher.App.Params")
        capabilities.add("Launcher.App.List")
        capabilities.add("Launcher.AppStore")
        capabilities.add("Launcher.AppStore.Params")
        capabilities.add("Launcher.App.Close")
        capabilities.add("MediaPlayer.Display.Image")
        capabilities.add("MediaPlayer.Play.Video")
        capabilities.add("MediaPlayer.Play.Audio")
        capabilities.add("MediaPlayer.Close")
        capabilities.add("MediaPlayer.MetaData.Title")
        capabilities.add("MediaControl.FastForward")
        capabilities.add("MediaControl.Rewind")
        capabilities.add("MediaControl.Play")
        capabilities.add("MediaControl.Pause")
        capabilities.add("TextInputControl.Send")
        capabilities.add("TextInputControl.Delete")
        capabilities.add("TextInputControl.Enter")
        updateCapabilities(capabilities)
    }

    // play and resume send the same Play keypress, so the device sees no difference between them.
    override fun play(listener: ResponseListener<Any?>)
    {
        val uri: String = buildUrl("keypress", "Play")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, listener)
        command.send()
    }

    override fun unsubscribe(subscription: CommandSubscription<*>)
    {
    }

    open fun sendBackKey(listener: ResponseListener<Any?>)
    {
        val uri: String = buildUrl("keypress", "Back")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, listener)
        command.send()
    }

    // Builds "?k=v&k=v" from the JSON object's keys, URL-encoding both sides as UTF-8; for
    // {"a":"1","b":"x y"} the result is "?a=1&b=x+y". Keys whose value can't be read as a string
    // or can't be encoded are skipped. An empty object gives "", so callers can append the result
    // unconditionally.
    private fun buildQueryString(params: JSONObject): String
    {
        var queryString: String = ""
        val it: Iterator<*> = params.keys()
        var i: Int = 0
        while (it.hasNext())
        {
            val curKey: String = it.next() as String
            var curVal: String? = null
            curVal = try
            {
                params.getString(curKey)
            } catch (e: JSONException)
            {
                Log.w(TAG, e)
                null
            }
            if (curVal != null)
            {
                // The prefix depends on how many pairs were appended, not on the loop position, so
                // even if the first key is skipped, the first pair written still starts with "?".
                val prefix: String = if (i == 0) "?" else "&"
                var encodedKey: String? = null
                var encodedValue: String? = null
                try
                {
                    encodedKey = URLEncoder.encode(curKey, "UTF-8")
                    encodedValue = URLEncoder.encode(curVal, "UTF-8")
                } catch (e: UnsupportedEncodingException)
                {
                    Log.w(TAG, e)
                }
                if (encodedKey != null && encodedValue != null)
                {
                    queryString += prefix + encodedKey + "=" + encodedValue
                    i++
                }
            }
        }
        return queryString
    }

    open fun fetchApps(listener: DialService.AppListListener)
    {
        val callback: ResponseListener<Any?> = AppListCallback(listener)
        // Sent as a GET to /query/apps; AppListCallback delivers the full list, whether empty or
        // not.
        val uri: String = buildUrl("query", "apps")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, callback)
        command.method = "GET"
        command.send()
    }

    private fun fetchInstalledApps()
    {
        fetchApps(object : DialService.AppListListener
        {
            override fun onSuccess(list: List<DialLaunchParams>?)
            {
                // For each supported name, each app whose name contains it as a case-sensitive
                // substring adds a launcher capability and a params capability. Two matching apps
                // therefore add the same pair twice. A null list adds nothing, and onError leaves
                // capabilities as they were.
                var appCapabilities = mutableListOf<String>()
                if (list != null)
                {
                    for (appName in supportedApps)
                    {
                        for (app in list)
                        {
                            if (app.name.contains(appName))
                            {

                                appCapabilities.add("Launcher." + appName)
                                appCapabilities.add("Launcher." + appName + ".Params")
                            }
                        }
                    }
                }

                addCapabilities(appCapabilities)
            }

            override fun onError(error: ServiceError)
            {

            }
        })
    }

    private fun executeCommand(command: ServiceCommand<*>)
    {
        // The curl-style line is only assembled for logging and only printed in debug builds; it
        // does not affect the request.
        val logBuf: StringBuilder = StringBuilder()
        logBuf.append("curl -v")
        val payload: Any? = command.payload
        val listener: ResponseListener<*>? = command.listener
        try
        {
            Log.d(TAG, "RESP " + command.getUrl())
            val uri: URI = URI.create(command.getUrl())
            val connection: HttpConnection = HttpConnection.create(uri)
            // Only a method equal to "POST", ignoring case, changes the connection. Any other
            // value keeps HttpConnection's default method, and a payload is attached only for
            // POST.
            if (command.method.equals("POST", ignoreCase = true))
            {
                connection.setMethod(HttpConnection.HttpMethod.POST)
                logBuf.append(" -X POST")
                if (payload != null)
                {
                    val payloadStr: String = payload.toString()
                    connection.setPayload(payloadStr)
                    logBuf.append(" -d \'$payloadStr\'")
                }
            }
            logBuf.append(" \"" + command.getUrl() + "\"")
            if (AppConfig.isDebug())
            {
                Log.i(TAG, "Roku command  $logBuf")
            }
            connection.execute()
            val code: Int = connection.getResponseCode()
            Log.d(TAG, "RESP $code")
            when (code)
            {
                // Only these four codes count as success, and the response body is handed to the
                // listener if there is one. Any other status, such as 203 or 404, goes to
                // AppUtils.reportException and reaches the listener as
                // ServiceError.fromCode(code).
                200, 201, 202, 204 ->
                {
                    if (listener != null)
                    {
                        ResponseHelper.success(listener, connection.getResponseBody())
                    }
                }
                else ->
                {
                    val message: String = "Roku command failed with code " + code + " and command was " + command.getUrl()
                    AppUtils.reportException(Exception(message))
                    ResponseHelper.error(listener, ServiceError.fromCode(code))
                }
            }
        } catch (e: IOException)
        {
            Log.w(TAG, e)
            // Network failures reach the listener as code 1963 carrying the exception message.
            ResponseHelper.error(listener, ServiceError(1963, e.message, null))
        }
    }

    override fun sendCommand(command: ServiceCommand<*>)
    {
        // Execution is deferred through ResponseHelper.post, so the HTTP request in executeCommand
        // does not run inside sendCommand itself.
        ResponseHelper.post(Runnable({ executeCommand(command) }))
    }

    override fun fastForward(listener: ResponseListener<Any?>)
    {
        val uri: String = buildUrl("keypress", "Fwd")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, listener)
        command.send()
    }

    fun getWelcomeParams(): JSONObject?
    {
        val params: JSONObject = JSONObject()
        try
        {
            params.put("callback", getCallbackUrl())
            // With a null account name, org.json's put removes the welcomeMessage key, so the
            // object then carries only the callback.
            params.put("welcomeMessage", welcomeMessage)
        } catch (e: JSONException)
        {
            AppUtils.reportException(e)
            Log.w(TAG, e)
            return null
        }
        return params
    }

    override fun launchApp(appInfo: DialLaunchParams, params: Any?, listener: DialService.LaunchListener)
    {
        // A missing id fails fast with code 1964 and the appInfo attached, before any URL is
        // built.
        var appId: String? = appInfo.id
        if (appId == null)
        {
            ResponseHelper.error(listener, ServiceError(1964, "Cannot launch app without valid AppInfo object", appInfo))
            return
        }
        var uri: String = buildUrl("launch", appId)
        // Only a JSONObject contributes parameters: id "12" with {"contentId":"abc"} gives
        // /launch/12?contentId=abc. Any other params value launches with the bare path.
        val queryString: String = if (params is JSONObject) buildQueryString(params) else ""
        if (queryString.length > 0) uri = uri + queryString
        val responseListener: ResponseListener<Any?> = object : ResponseListener<Any?>
        {
            override fun onSuccess(response: Any?)
            {
                // The reply body is ignored. On success a LaunchSession is built from appInfo
                // alone and tied to this service instance.
                val launchSession: LaunchSession = LaunchSession()
                launchSession.setService(this@RokuServiceBase)
                launchSession.setAppId(appInfo.id)
                launchSession.setAppName(appInfo.name)
                launchSession.setType(DialLaunchResult.Type.App)
                ResponseHelper.success(listener, launchSession)
            }

            override fun onError(error: ServiceError)
            {
                ResponseHelper.error(listener, error)
            }
        }
        // No method is set, so executeCommand skips its POST branch and the connection keeps its
        // default method.
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, responseListener)
        command.send()
    }

    override fun rewind(listener: ResponseListener<Any?>)
    {
        val uri: String = buildUrl("keypress", "Rev")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, listener)
        command.send()
    }

    override fun resume(listener: ResponseListener<Any?>)
    {
        val uri: String = buildUrl("keypress", "Play")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, listener)
        command.send()
    }

    fun installApp(appID: String, launchParams: JSONObject, listener: ResponseListener<String>?)
    {
        val uri: String = buildUrl("install", appID)
        // The query string is appended even when empty. The method is POST, so executeCommand
        // switches the connection to POST, but with a null payload no body is set.
        val installUri: String = uri + buildQueryString(launchParams)
        val command: ServiceCommand<*> = ServiceCommand<String>(this, installUri, null, listener)
        command.method = "POST"
        command.send()
    }

    override fun isConnectable(): Boolean
    {
        return true
    }

    protected fun buildUrl(commandPath: String?, args: String?): String
    {
        val sb: StringBuilder = StringBuilder()
        sb.append("http://")
        sb.append(getServiceDescription().getIpAddress())
        sb.append(":")
        sb.append(getServiceDescription().getPort())
        sb.append("/")
        if (commandPath != null) sb.append(commandPath)
        if (args != null)
        {
            sb.append("/")
            sb.append(args)
        }
        return sb.toString()
    }

    open fun sendHomeKey(listener: ResponseListener<Any?>?)
    {
        val uri: String = buildUrl("keypress", "Home")
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, listener)
        command.send()
    }

    open fun sendText(input: String)
    {
        // Empty input sends nothing.
        if (input.length == 0)
        {
            return
        }
        // With NoOpCallback, the outcome of sending text is never reported.
        val callback: ResponseListener<Any?> = NoOpCallback()
        var encodedInput: String? = null
        // Text goes out as a single keypress with a Lit_ prefix and UTF-8 URL encoding, so "hi
        // there" becomes /keypress/Lit_hi+there. If encoding throws, the null value makes buildUrl
        // drop the argument.
        encodedInput = try
        {
            "Lit_" + URLEncoder.encode(input, "UTF-8")
        } catch (e: UnsupportedEncodingException)
        {
            Log.w(TAG, e)
            null
        }
        val uri: String = buildUrl("keypress", encodedInput)
        Log.d(ResponseHelper.TAG, "RokuService::send() | uri = " + uri)
        val command: ServiceCommand<*> = ServiceCommand<Any?>(this, uri, null, callback)
        command.send()
    }

    override fun isReady(): Boolean
    {
        return connected
    }

    override fun reportConnected(connected: Boolean)
    {
        // The flag is stored before super runs, so isReady already returns the new state during
        // that call.
        this.connected = connected
        super.reportConnected(connected)
    }

    companion object
    {
        internal val TAG: String = RokuServiceBase::class.java.simpleName

        // fetchInstalledApps matches these names as substrings of installed app names.
        private val supportedApps = mutableListOf<String>().apply() { add("YouTube"); add("Netflix"); add("Amazon") }

        @JvmStatic
        fun startSsdpSearch(discoveryFilter: String)
        {
            // Delegates the search for the given filter to SSDPDiscoveryProvider.searchAll.
            SSDPDiscoveryProvider.searchAll(discoveryFilter)
        }

        @JvmStatic
        fun prepareIcon(image: String): String?
        {
            var image: String? = image
            try
            {
                // The image is scaled with the bounds 1500 and 2500, and the upload result
                // replaces it. If either step throws IOException, the input string is returned
                // unchanged after logging and reporting.
                val scaledIcon: String = TemplateUtils.scaleImage(image, 1500, 2500)
                image = AppUtils.getApplication().uploadImage(scaledIcon)
            } catch (e: IOException)
            {
                Log.w(TAG, e)
                AppUtils.reportException(e)
            }
            return image
        }
    }
}
