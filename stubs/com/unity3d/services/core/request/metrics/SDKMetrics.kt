// Stand-in for Unity Ads' metrics: a metric is logged, not sent.
package com.unity3d.services.core.request.metrics

import android.util.Log

class Metric(val name: String)

object TSIMetric {
    fun newEmergencySwitchOff() = Metric("native_emergency_switch_off")
}

class SDKMetrics private constructor() {
    fun sendMetric(metric: Metric) {
        Log.i("UnityAds", "metric ${metric.name}")
    }

    companion object {
        private val instance = SDKMetrics()

        fun getInstance() = instance
    }
}
