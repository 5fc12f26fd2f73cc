/* Stand-in for the Cast framework's device: what a route's extras say of a cast device. */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CastDevice {
    private static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String deviceId;
    private final String host;
    private final int port;
    private final String friendlyName;
    private final String modelName;
    private final String deviceVersion;

    public CastDevice(String deviceId, String host, int port, String friendlyName, String modelName, String deviceVersion) {
        this.deviceId = deviceId;
        this.host = host;
        this.port = port;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.deviceVersion = deviceVersion;
    }

    /** The device in the bundle, or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        Bundle b = extras == null ? null : extras.getBundle(EXTRA);
        return b == null ? null : new CastDevice(b.getString("id"), b.getString("host"), b.getInt("port"),
                b.getString("name"), b.getString("model"), b.getString("version"));
    }

    /**
     * The fields go into a nested Bundle under the extra's key, whereas the Cast framework puts
     * the CastDevice itself there as a Parcelable.
     */
    public void putInBundle(Bundle extras) {
        Bundle b = new Bundle();
        b.putString("id", deviceId);
        b.putString("host", host);
        b.putInt("port", port);
        b.putString("name", friendlyName);
        b.putString("model", modelName);
        b.putString("version", deviceVersion);
        extras.putBundle(EXTRA, b);
    }

    public String getDeviceId() { return deviceId; }
    public String getFriendlyName() { return friendlyName; }
    public String getModelName() { return modelName; }
    public String getDeviceVersion() { return deviceVersion; }
    public int getServicePort() { return port; }

    public InetAddress getInetAddress() {
        try {
            return host == null ? null : InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override public String toString() { return "CastDevice " + friendlyName + " (" + deviceId + ") " + host + ":" + port; }
}
