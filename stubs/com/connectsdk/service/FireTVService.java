/*
 * Stand-in for the device-control library's Fire TV service: a
 * service of that name, found through its discovery filter; nothing is sent to the device.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import unnamed.DiscoveryFilter;
import unnamed.ServiceDescription;

public class FireTVService extends DeviceService {
    public static final String ID = "FireTV";

    public FireTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "FireTV");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }
}
