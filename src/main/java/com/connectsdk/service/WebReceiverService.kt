/*
 * Declares a receiver service that declines session mode and power control and reports its name as
 * "WebReceiverService". Its priority is the drawable resource id R.drawable.b. The discovery
 * filter from the companion object passes the service name as both arguments.
 */
package com.connectsdk.service

import com.connectsdk.R
import com.connectsdk.service.config.ServiceConfig
import unnamed.DiscoveryFilter
import unnamed.ServiceDescription

class WebReceiverService(serviceDescription: ServiceDescription, serviceConfig: ServiceConfig) : AbstractReceiverService(serviceDescription, serviceConfig)
{
    override fun getPriority(): Int
    {
        return R.drawable.b
    }

    override fun supportsSessionMode(): Boolean
    {
        return false
    }

    override fun supportsPowerControl(): Boolean
    {
        return false
    }

    override fun getServiceName(): String = "WebReceiverService"

    companion object
    {
        private val TAG: String = WebReceiverService::class.java.simpleName

        @JvmStatic
        fun discoveryFilter(): DiscoveryFilter
        {
            return DiscoveryFilter("WebReceiverService", "WebReceiverService")
        }
    }
}
