// Stand-in for Pangle SDK's log event (not served): its parameters as JSON.
package com.bytedance.sdk.openadsdk.event;

import org.json.JSONObject;

public class LogEvent {
    private final JSONObject params;

    public LogEvent(JSONObject params) {
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }

    public JSONObject toJson() {
        return params;
    }
}
