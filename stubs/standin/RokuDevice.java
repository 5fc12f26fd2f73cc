/*
 * Stand-in for a Roku on the network: found by SSDP (search target "roku:ecp", with a description),
 * it answers ECP (External Control Protocol) over HTTP on loopback, on the port of the setting
 * "roku.port" (0, the default, picks a free one). It keeps the apps it was given, makes a launched
 * app the active one, and records every ECP request it gets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RokuDevice extends SsdpDevice {
    /** "METHOD path?query" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> apps;
    private String activeId;

    /** apps: id to name. */
    public RokuDevice(Map<String, String> apps) {
        super("roku:ecp", "Stand-in Roku", "Roku");
        this.apps = apps;
    }

    @Override protected int requestedPort() { return Integer.getInteger("roku.port", 0); }

    @Override protected void addContexts(HttpServer http) { http.createContext("/", this::answer); }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        String[] parts = path.split("/", 3);
        String command = parts.length > 1 ? parts[1] : "";
        String arg = parts.length > 2 ? parts[2] : "";
        int status = 200;
        String body = "";
        if ("GET".equals(ex.getRequestMethod()) && "query".equals(command) && "apps".equals(arg)) {
            StringBuilder xml = new StringBuilder("<apps>");
            for (Map.Entry<String, String> app : apps.entrySet()) xml.append(app(app.getKey()));
            body = xml.append("</apps>").toString();
        } else if ("GET".equals(ex.getRequestMethod()) && "query".equals(command) && "active-app".equals(arg)) {
            body = "<active-app>" + (activeId == null ? "<app>Roku</app>" : app(activeId)) + "</active-app>";
        } else if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
        } else if ("launch".equals(command) || "install".equals(command)) {
            if (apps.containsKey(arg)) activeId = arg; else status = 404;
        } else if (!"keypress".equals(command) && !"input".equals(command)) {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        ex.close();
    }

    private String app(String id) {
        return "<app id=\"" + id + "\" type=\"appl\" version=\"1.0\">" + apps.get(id) + "</app>";
    }
}
