// Stand-in for Pangle SDK's body encryption (not served). The SDK's cipher is not rebuilt: encrypt wraps the plain JSON
// text as {"data": text}; decrypt passes its input through.
package com.bytedance.sdk.component.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EncryptUtils {
    public static JSONObject encrypt(JSONObject json) {
        try {
            return new JSONObject().put("data", json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String decrypt(String data) {
        return data;
    }
}
