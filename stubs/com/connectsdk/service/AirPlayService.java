/*
 * Stand-in for the device-control library's AirPlay service (its protocol is issue [protocols]'s): a
 * service of that name, found through its discovery filter; nothing is sent to the device.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import unnamed.DiscoveryFilter;
import unnamed.ServiceDescription;

public class AirPlayService extends DeviceService {
    public static final String ID = "AirPlay";

    public AirPlayService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "_airplay._tcp.local.");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }

    /** Whether the Apple TV accepted this phone (no pairing is done here). */
    public boolean isAuthorized() { return false; }

    @Override public boolean isPreferredService() { return isAuthorized(); }
}
