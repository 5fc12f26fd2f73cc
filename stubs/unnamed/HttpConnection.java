/* Stand-in for the device-control library's HTTP connection (one request, its status and body). */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpConnection {
    public enum HttpMethod { GET, POST }

    private final URI uri;
    private HttpMethod method = HttpMethod.GET;
    private String payload;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int responseCode;
    private String responseBody;

    private HttpConnection(URI uri) { this.uri = uri; }

    public static HttpConnection create(URI uri) { return new HttpConnection(uri); }

    public void setMethod(HttpMethod method) { this.method = method; }
    public void setPayload(String payload) { this.payload = payload; }
    public void setHeader(String name, String value) { headers.put(name, value); }
    public int getResponseCode() { return responseCode; }
    public String getResponseBody() { return responseBody; }

    public void execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
            if (method == HttpMethod.POST) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    if (payload != null) out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = stream.read(buf)) > 0; ) body.write(buf, 0, n);
                }
            }
            responseBody = body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
