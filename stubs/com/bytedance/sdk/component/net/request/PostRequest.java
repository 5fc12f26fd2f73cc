// Stand-in for Pangle SDK's HTTP POST (not served).
package com.bytedance.sdk.component.net.request;

import org.json.JSONObject;

public class PostRequest extends BaseRequest {
    @Override
    String method() {
        return "POST";
    }

    public void setJson(JSONObject json) {
        body = json.toString();
        contentType = "application/json; charset=utf-8";
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** A header whose (hidden, here blank) name is empty is left out: HTTP has no such header. */
    public void addHeader(String name, String value) {
        if (name != null && !name.isEmpty()) {
            headers.put(name, value);
        }
    }
}
