package unnamed

/** Launch tracking of receiver apps on TVs (reported as an event). */
object Analytics {
    fun trackLaunch(appName: String, deviceId: String?, appId: String) {
        AppUtils.logEvent("trackLaunch_$appName", deviceId, appId)
    }
}
