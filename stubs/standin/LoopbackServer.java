// Stand-in for the ad servers the SDK copies talk to (Yahoo geo check and SSP, the Pangle gateway):
// an HTTP server on 127.0.0.1 at a free port that records each request and answers through a handler.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoopbackServer implements AutoCloseable {
    /** One request as received: method, path with query, body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(final String method, final String path, final String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    /** Answers a request with {status, body}. */
    public interface Handler {
        Object[] answer(Request request) throws Exception;
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LoopbackServer(final Handler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    read(exchange.getRequestBody()));
            requests.add(request);
            Object[] answer;
            try {
                answer = handler.answer(request);
            } catch (Exception e) {
                answer = new Object[] {500, String.valueOf(e)};
            }
            final byte[] bytes = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
