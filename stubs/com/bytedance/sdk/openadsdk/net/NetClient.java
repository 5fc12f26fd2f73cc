// Stand-in for Pangle SDK's network client (not served): makes GET and POST requests.
package com.bytedance.sdk.openadsdk.net;

import com.bytedance.sdk.component.net.request.GetRequest;
import com.bytedance.sdk.component.net.request.PostRequest;

public final class NetClient {
    public static final class Net {
        public GetRequest get() {
            return new GetRequest();
        }

        public PostRequest post() {
            return new PostRequest();
        }
    }

    private static final NetClient instance = new NetClient();
    private final Net net = new Net();

    public static NetClient getInstance() {
        return instance;
    }

    public Net getNet() {
        return net;
    }
}
