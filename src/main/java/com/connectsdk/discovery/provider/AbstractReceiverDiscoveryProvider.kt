package com.connectsdk.discovery.provider

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import unnamed.AppUtils
import unnamed.CookieUtils
import unnamed.DeviceDiscoveryListener
import unnamed.DeviceDiscoveryProvider
import unnamed.DiscoveryFilter
import unnamed.ServiceDescription
import unnamed.SsdpClient

/**
 * The receivers are not searched for: they come to this device (the TV page or TV app polls the
 * local server). While discovery runs, each registered receiver service is offered as found at
 * this device's address.
 */
abstract class AbstractReceiverDiscoveryProvider(val context: Context) : DeviceDiscoveryProvider {
    private val listeners = CopyOnWriteArrayList<DeviceDiscoveryListener>()
    private val filters = CopyOnWriteArrayList<DiscoveryFilter>()
    private val offered = ConcurrentHashMap<String, ServiceDescription>()

    override fun start() {
        resumeDiscovery()
    }

    open fun setActive(active: Boolean) {
    }

    /** Offers each receiver service not offered yet. */
    override fun resumeDiscovery() {
        for (filter in filters) {
            val sd = ServiceDescription(filter.serviceId, AppUtils.uuid() + "-" + filter.serviceId, localIp())
            sd.serviceFilter = filter.serviceFilter
            sd.port = AppUtils.getPort()
            sd.friendlyName = filter.serviceId
            sd.serviceList.add(filter)
            if (offered.putIfAbsent(filter.serviceId, sd) == null) {
                for (l in listeners) l.onServiceAdded(this, sd)
            }
        }
    }

    open fun stopIfUnused() {
    }

    override fun stop() {
        offered.clear()
    }

    override fun reset() = stop()
    override fun rescan() = resumeDiscovery()
    override fun addListener(listener: DeviceDiscoveryListener) { listeners.add(listener) }
    override fun addDeviceFilter(filter: DiscoveryFilter) { filters.add(filter) }
    override fun removeDeviceFilter(filter: DiscoveryFilter): Boolean = filters.removeIf { it.serviceId == filter.serviceId }
    override fun isEmpty(): Boolean = filters.isEmpty()

    /** This device's address; the loopback one when SSDP goes to loopback (the setting "ssdp.address"). */
    fun localIp(): String =
        if (SsdpClient.groupAddress().address.isLoopbackAddress) "127.0.0.1" else CookieUtils.getLocalAddress(true)
}
