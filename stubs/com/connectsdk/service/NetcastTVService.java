/*
 * Stand-in for the device-control library's LG Netcast TV service: UDAP pairing over HTTP (port 8080,
 * or the setting `netcast.port`). Connect asks the TV to show its key and tells the listener a PIN is
 * required; sendPairingKey says hello with the key, and the TV's 200 connects (a wrong key: 401, the
 * connection fails). Media on a Netcast TV goes through the device's DLNA service.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.DiscoveryFilter;
import unnamed.HttpConnection;
import unnamed.ResponseHelper;
import unnamed.ServiceDescription;
import unnamed.ServiceError;

public class NetcastTVService extends DeviceService {
    public static final String ID = "Netcast TV";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public NetcastTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "urn:schemas-upnp-org:device:MediaRenderer:1");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }

    @Override public boolean isReady() { return connected; }
    @Override public boolean isConnected() { return connected; }
    @Override public boolean isPairingSupported() { return true; }

    /** Asks the TV to show its pairing key; the listener is then told a PIN is required. */
    @Override public void connect() {
        EXECUTOR.execute(() -> {
            try {
                int code = pairing("<name>showKey</name>");
                if (code != 200) throw ServiceError.fromCode(code);
                pairingType = PairingType.PIN_CODE;
                ResponseHelper.post(() -> { if (serviceListener != null) serviceListener.onPairingRequired(this, PairingType.PIN_CODE, null); });
            } catch (IOException ex) {
                reportFailure(new ServiceError(0, ex.toString()));
            } catch (ServiceError error) {
                reportFailure(error);
            }
        });
    }

    /** Says hello with the key the TV shows: 200 connects; any other answer (401: a wrong key) fails the connection. */
    @Override public void sendPairingKey(String pairingCode) {
        EXECUTOR.execute(() -> {
            ServiceError error;
            try {
                int code = pairing("<name>hello</name><value>" + pairingCode + "</value><port>" + port() + "</port>");
                if (code == 200) {
                    connected = true;
                    reportConnected(true);
                    return;
                }
                error = ServiceError.fromCode(code);
            } catch (IOException ex) {
                error = new ServiceError(0, ex.toString());
            }
            final ServiceError failure = error;
            ResponseHelper.post(() -> { if (serviceListener != null) serviceListener.onConnectionFailed(this, failure); });
        });
    }

    @Override public void onDisconnectInternal(boolean willFallback) {
        connected = false;
    }

    private static String port() {
        return System.getProperty("netcast.port", "8080");
    }

    /** POSTs a pairing request in the UDAP envelope; returns the TV's status. */
    private int pairing(String api) throws IOException {
        HttpConnection c = HttpConnection.create(URI.create("http://" + getServiceDescription().getIpAddress() + ":" + port() + "/udap/api/pairing"));
        c.setMethod(HttpConnection.HttpMethod.POST);
        c.setHeader("Content-Type", "text/xml; charset=utf-8");
        c.setHeader("User-Agent", "UDAP/2.0");
        c.setPayload("<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"pairing\">" + api + "</api></envelope>");
        c.execute();
        return c.getResponseCode();
    }
}
