/*
 * Stand-in for a cast device on loopback: describes itself at /setup/eureka_info and starts (POST
 * /apps/<app id>, 201 with the session's Location) and stops (DELETE) receiver apps.
 */
package standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastTv implements AutoCloseable {
    public final String deviceId = UUID.randomUUID().toString().replace("-", "");
    /** Running receiver apps by id. */
    public final List<String> running = new CopyOnWriteArrayList<>();
    private final LoopbackServer server;

    public CastTv(String name) throws java.io.IOException {
        server = new LoopbackServer(request -> {
            if (request.path.equals("/setup/eureka_info")) {
                return new Object[] {200, "{\"name\":\"" + name + "\",\"device_id\":\"" + deviceId
                        + "\",\"model_name\":\"Stand-in Cast\",\"build_version\":\"1.0\"}"};
            }
            String app = request.path.replaceFirst("^/apps/([^/]+).*", "$1");
            if (request.method.equals("POST")) running.add(app);
            else if (request.method.equals("DELETE")) running.remove(app);
            return new Object[] {request.method.equals("POST") ? 201 : 200, ""};
        });
    }

    /** "host:port", for the setting cast.devices. */
    public String address() { return server.url("").substring("http://".length()); }

    @Override public void close() { server.close(); }
}
