/*
 * Stand-in for an LG webOS TV on loopback: found by SSDP, it speaks SSAP over a websocket on a free
 * port. A register with a key it gave earlier is accepted at once; without one it answers that it
 * prompts, then (as if the user accepted) registers the client with a new key. Registered clients
 * launch apps, open media and drive playback and volume; the TV keeps what they asked. It answers
 * DIAL searches too, as a device of its own (another UUID) at the same address.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class WebOsTv extends SsdpDevice {
    public static final String ST = "urn:lge-com:service:webos-second-screen:1";

    public final Set<String> keys = ConcurrentHashMap.newKeySet();
    /** Every request as "uri payload", and each register as "register <key or none>". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String media;
    public volatile String state = "idle";
    public volatile long positionMs;
    public volatile int volume = 10;
    private final Set<WebSocket> registered = ConcurrentHashMap.newKeySet();
    private WebSocketServer socket;
    private final String dialUuid = UUID.randomUUID().toString();

    public WebOsTv(String friendlyName) {
        super(ST, friendlyName, "Stand-in webOS TV");
    }

    /** Starts the websocket too; returns the SSDP address as SsdpDevice does. */
    @Override public String start() throws java.io.IOException {
        socket = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { registered.remove(conn); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { }
            @Override public void onMessage(WebSocket conn, String message) {
                try {
                    answer(conn, new JSONObject(message));
                } catch (JSONException e) {
                    conn.send("{\"type\":\"error\",\"error\":\"400 bad request\"}");
                }
            }
        };
        socket.setReuseAddr(true);
        socket.start();
        for (int i = 0; i < 100 && socket.getPort() == 0; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return super.start();
    }

    @Override protected boolean answers(String st) { return ST.equals(st) || DlnaTv.DIAL.equals(st); }

    @Override protected String uuid(String st) { return DlnaTv.DIAL.equals(st) ? dialUuid : super.uuid(st); }

    /** The websocket's port (a TV's is 3000). */
    public int getSocketPort() { return socket.getPort(); }

    private void answer(WebSocket conn, JSONObject msg) throws JSONException {
        String id = msg.optString("id");
        JSONObject payload = msg.optJSONObject("payload");
        if ("register".equals(msg.optString("type"))) {
            String key = payload == null ? "" : payload.optString("client-key");
            requests.add("register " + (key.isEmpty() ? "none" : key));
            if (!keys.contains(key)) {
                conn.send(new JSONObject().put("type", "response").put("id", id).put("payload", new JSONObject().put("pairingType", "PROMPT")).toString());
                key = UUID.randomUUID().toString();
                keys.add(key);
            }
            registered.add(conn);
            conn.send(new JSONObject().put("type", "registered").put("id", id).put("payload", new JSONObject().put("client-key", key)).toString());
            return;
        }
        String uri = msg.optString("uri");
        requests.add(uri + " " + payload);
        JSONObject out = new JSONObject().put("returnValue", true);
        if (!registered.contains(conn)) {
            conn.send(new JSONObject().put("type", "error").put("id", id).put("error", "401 insufficient permissions").toString());
            return;
        }
        switch (uri.replace("ssap://", "")) {
            case "system.launcher/launch": out.put("id", payload.optString("id")); break;
            case "media.viewer/open": media = payload.optString("target"); state = "playing"; positionMs = 0; break;
            case "media.controls/play": state = "playing"; break;
            case "media.controls/pause": state = "paused"; break;
            case "media.controls/stop": state = "stopped"; media = null; break;
            case "media.controls/seek": positionMs = payload.optLong("position"); break;
            case "audio/setVolume": volume = payload.optInt("volume"); break;
            case "audio/getVolume": out.put("volume", volume); break;
            default:
                conn.send(new JSONObject().put("type", "error").put("id", id).put("error", "404 no such service or method").toString());
                return;
        }
        conn.send(new JSONObject().put("type", "response").put("id", id).put("payload", out).toString());
    }

    @Override public void stop() {
        super.stop();
        try {
            if (socket != null) socket.stop(100);
        } catch (InterruptedException ignored) {
        }
    }
}
