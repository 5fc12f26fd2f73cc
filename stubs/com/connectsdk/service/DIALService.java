/*
 * Stand-in for the device-control library's DIAL service: an app is launched by its REST call, a
 * POST to the device's Application-URL (read from the description's response header) plus the
 * app name (URL-encoded), with the launch parameter as the body. Connecting needs no exchange: the
 * service is ready at once.
 */
package com.connectsdk.service;

import android.net.Uri;

import com.connectsdk.service.config.ServiceConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import unnamed.AppUtils;
import unnamed.DialLaunchParams;
import unnamed.DialLaunchResult;
import unnamed.DialService;
import unnamed.DiscoveryFilter;
import unnamed.ResponseHelper;
import unnamed.ServiceDescription;
import unnamed.ServiceError;

public class DIALService extends DeviceService implements DialService {
    public static final String ID = "DIAL";

    public DIALService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:dial-multiscreen-org:service:dial:1");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }
    @Override public boolean isReady() { return connected; }

    @Override public void connect() {
        connected = true;
        reportConnected(true);
    }

    @Override public void onDisconnectInternal(boolean willFallback) {
        connected = false;
    }

    @Override protected void updateCapabilitiesList() {
        capabilityList.add("Launcher.App");
        capabilityList.add("Launcher.App.Params");
    }

    @Override public unnamed.Capability.Priority getCapabilitySupport(Class<? extends unnamed.Capability> capabilityType) {
        return capabilityType.isInstance(this) ? unnamed.Capability.Priority.NORMAL : unnamed.Capability.Priority.NOT_SUPPORTED;
    }

    @Override public void getActiveApp(ActiveAppListener listener) {
        ResponseHelper.error(listener, ServiceError.unsupported());
    }

    /** POSTs the parameter (text) to <Application-URL><app id>; 201 (or 200) is a launch. */
    @Override public void launchApp(DialLaunchParams appInfo, Object params, LaunchListener listener) {
        new Thread(() -> {
            try {
                // This stub fetches the Application-URL again from the device description on every
                // launch. The library's DIAL service uses the Application-URL header already kept
                // in the service description from discovery.
                HttpURLConnection description = (HttpURLConnection) new URL(getServiceDescription().getLocationXML()).openConnection();
                String appUrl = description.getHeaderField("Application-URL");
                description.disconnect();
                if (appUrl == null) throw new ServiceError(0, "No Application-URL");
                HttpURLConnection c = (HttpURLConnection) new URL((appUrl.endsWith("/") ? appUrl : appUrl + "/") + Uri.encode(appInfo.getId())).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/plain; charset=\"utf-8\"");
                try (OutputStream out = c.getOutputStream()) {
                    if (params != null) out.write(String.valueOf(params).getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                c.disconnect();
                if (code != 201 && code != 200) throw ServiceError.fromCode(code);
                DialLaunchResult result = new DialLaunchResult();
                result.setService(this);
                result.setType(DialLaunchResult.Type.App);
                result.setAppId(appInfo.getId());
                result.setAppName(appInfo.getName());
                ResponseHelper.success(listener, result);
            } catch (IOException e) {
                AppUtils.log("DIAL launch failed " + e);
                ResponseHelper.error(listener, new ServiceError(0, e.toString()));
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            }
        }, "dial-launch").start();
    }
}
