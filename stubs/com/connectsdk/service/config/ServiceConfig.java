/* Stand-in for the device-control library's per-service settings (the service's UUID). */
package com.connectsdk.service.config;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceConfig {
    private final String serviceUUID;

    public ServiceConfig(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getServiceUUID() { return serviceUUID; }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Writes only the UUID; the library's config also writes its class and last detection
            // time.
            json.put("UUID", serviceUUID);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
