/*
 * Declares a receiver service that declines session mode and power control and reports its name as
 * "TVAppReceiverService". Its priority is the drawable resource id R.drawable.c. The discovery
 * filter from the companion object uses the service name for both of its arguments.
 */
package com.connectsdk.service

import com.connectsdk.R
import com.connectsdk.service.config.ServiceConfig
import unnamed.DiscoveryFilter
import unnamed.ServiceDescription

class TVAppReceiverService(serviceDescription: ServiceDescription, serviceConfig: ServiceConfig) : AbstractReceiverService(serviceDescription, serviceConfig)
{
    override fun getPriority(): Int
    {
        return R.drawable.c
    }

    override fun supportsSessionMode(): Boolean
    {
        return false
    }

    override fun supportsPowerControl(): Boolean
    {
        return false
    }

    override fun getServiceName(): String = "TVAppReceiverService"

    companion object
    {
        private val TAG: String = TVAppReceiverService::class.java.simpleName

        @JvmStatic
        fun discoveryFilter(): DiscoveryFilter
        {
            return DiscoveryFilter("TVAppReceiverService", "TVAppReceiverService")
        }
    }
}
