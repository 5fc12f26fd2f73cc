/*
 * Builds a Volley POST string request whose body is gzip-compressed once, at construction. If
 * compression throws, it falls back to the raw string bytes, and then to an empty array if both
 * fail. getBody returns those stored bytes, and getHeaders adds Content-Encoding: gzip only when
 * compression succeeded, so the header always matches the body.
 */
package com.renlarix.sdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.renlarix.sdk.telemetry.NetworkHelpers;

import java.util.HashMap;
import java.util.Map;

public abstract class GzipStringPostRequest extends StringRequest {
    private byte[] body;
    private boolean isGzipped;

    public GzipStringPostRequest(@NonNull String url, @NonNull String bodyStr, @NonNull Response.Listener<String> listener, @Nullable Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        gzipBody(bodyStr);
    }

    private void gzipBody(@NonNull String bodyStr) {
        try {
            body = NetworkHelpers.toGzipByteArray(bodyStr);
            isGzipped = true;
        } catch (Throwable e) {
            e.printStackTrace();

            //Fallback to non gzipped request
            try {
                body = bodyStr.getBytes();
            } catch (Throwable ignored) {
            }
        }
        // Ensures getBody never returns null, even when both conversions failed.
        if (body == null) {
            body = "".getBytes();
        }
    }

    @Nullable
    @Override
    public final byte[] getBody() {
        return body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a HashMap so put works, since Volley's base getHeaders returns an immutable
        // empty map.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (isGzipped) {
            headers.put("Content-Encoding", "gzip");
        }
        return headers;
    }
}
