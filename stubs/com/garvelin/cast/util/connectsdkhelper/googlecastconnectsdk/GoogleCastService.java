/*
 * Stand-in for the app's Google Cast service (issue [protocols]'s): a
 * service of that name, found through its discovery filter; nothing is sent to the device.
 */
package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;

import unnamed.DiscoveryFilter;
import unnamed.ServiceDescription;

public class GoogleCastService extends DeviceService {
    public static final String ID = "Chromecast";

    public GoogleCastService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "Chromecast");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }
}
