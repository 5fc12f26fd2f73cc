/*
 * Stand-in for the device-control library's DLNA service (its protocol is issue [protocols]'s): a
 * service of that name, found through its discovery filter; nothing is sent to the device.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import unnamed.DiscoveryFilter;
import unnamed.ServiceDescription;

public class DLNAService extends DeviceService {
    public static final String ID = "DLNA";

    public DLNAService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:schemas-upnp-org:device:MediaRenderer:1");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }
}
