// Stand-in for Unity Ads' device info readers: the body of a configuration request of a given type.
package com.unity3d.services.core.device.reader

import android.os.Build
import com.unity3d.services.core.configuration.InitRequestType
import org.json.JSONObject

class DeviceInfoData(private val type: InitRequestType) {
    fun toJson(): JSONObject = JSONObject()
        .put("type", type.name.lowercase())
        .put("osVersion", Build.VERSION.RELEASE)
        .put("model", Build.MODEL)
}

class DeviceInfoDataFactory {
    fun getDeviceInfoData(type: InitRequestType) = DeviceInfoData(type)
}
