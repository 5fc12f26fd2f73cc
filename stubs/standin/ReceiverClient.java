/*
 * Stand-in for the receiver page on a TV: long-polls the phone's /web-receiver-io/longPoll with its
 * Client-Id, runs each command it gets (records it; a load starts "playing") and answers state (the
 * last one it took), position, volume and device info as the page would.
 */
package standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceiverClient {
    /** The commands received (JSON), pings left out. */
    public final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    private final String base;
    private final String clientId;
    private volatile boolean polling = true;
    private long position;
    private String state = "idle";
    private Thread thread;

    /** base: "http://127.0.0.1:<port>/web-receiver-io/". */
    public ReceiverClient(String base, String clientId) {
        this.base = base;
        this.clientId = clientId;
    }

    public void start() {
        thread = new Thread(() -> {
            while (polling) {
                try {
                    String reply = post("longPoll", "");
                    if (reply == null) sleep();
                    else if (!reply.isEmpty()) run(new JSONObject(reply));
                } catch (Exception e) {
                    if (polling) sleep();
                }
            }
        }, "receiver-client");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops polling (after the poll under way), as a TV page that went away. */
    public void stop() {
        polling = false;
    }

    private double volume = 0.5;

    private void run(JSONObject command) throws Exception {
        String cmd = command.getString("cmd");
        if ("ping".equals(cmd)) return;
        commands.add(command);
        switch (cmd) {
            case "getDeviceInfo": post("deviceInfo", "{\"features\":[\"subtitleline\",\"norotate\"]}"); break;
            case "loadMedia":
                position = command.optLong("position");
                state("playing");
                break;
            case "play": state("playing"); break;
            case "pause": state("paused"); break;
            case "stop": state("idle"); break;
            case "positionSet": position = command.optLong("position"); break;
            case "positionGet": post("position", "{\"position\":" + position + ",\"duration\":600000}"); break;
            case "volumeSet": volume = command.optDouble("volume", volume); break;
            case "volumeGet": post("volume", "{\"volume\":" + volume + "}"); break;
            case "getMedia": state(state); break;
            case "disconnect": polling = false; break;
            default: break;
        }
    }

    /** Keeps the page's state and reports it. */
    private void state(String state) throws IOException {
        this.state = state;
        post("state", "{\"state\":\"" + state + "\"}");
    }

    /** POSTs the body to the command; the reply's text, or null on an HTTP error. */
    public String post(String command, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + command).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Client-Id", clientId);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setReadTimeout(40000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) return null;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
            }
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
