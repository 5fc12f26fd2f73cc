/*
 * Stand-in for the device-control library's LG webOS TV service (its protocol is issue [protocols]'s): a
 * service of that name, found through its discovery filter; nothing is sent to the device.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import unnamed.DiscoveryFilter;
import unnamed.ServiceDescription;

public class WebOSTVService extends DeviceService {
    public static final String ID = "webOS TV";

    public WebOSTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:lge-com:service:webos-second-screen:1");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }
}
