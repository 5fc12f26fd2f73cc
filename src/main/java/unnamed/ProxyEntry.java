/*
 * A URL the local proxy serves, with the headers to send for it.
 */
package unnamed;

import java.util.Map;

public class ProxyEntry {
    private final String url;
    private final Map<String, String> headers;

    public ProxyEntry(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
