// Stand-in for Pangle SDK's HTTP GET (not served).
package com.bytedance.sdk.component.net.request;

public class GetRequest extends BaseRequest {
    @Override
    String method() {
        return "GET";
    }
}
