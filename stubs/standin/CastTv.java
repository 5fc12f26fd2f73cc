/*
 * Stand-in for a cast device on loopback: describes itself at /setup/eureka_info, starts (POST
 * /apps/<app id>, 201) and stops (DELETE /apps/<app id>/run) receiver apps, and plays in the
 * running app: the media messages posted to /apps/<app id>/run (LOAD, PLAY, PAUSE, STOP, SEEK,
 * SET_VOLUME, GET_STATUS; times in seconds) change its state, and each is answered with the
 * media status.
 */
package standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CastTv implements AutoCloseable {
    public final String deviceId = UUID.randomUUID().toString().replace("-", "");
    /** Running receiver apps by id. */
    public final List<String> running = new CopyOnWriteArrayList<>();
    /** The player: IDLE, PLAYING or PAUSED, the loaded media, the position at the last message (ms) and the volume (0..1). */
    public volatile String state = "IDLE";
    public volatile JSONObject media;
    public volatile long positionMs;
    public volatile double volume = 1;
    private volatile long playingSince;
    private final LoopbackServer server;

    public CastTv(String name) throws java.io.IOException {
        server = new LoopbackServer(request -> {
            if (request.path.equals("/setup/eureka_info")) {
                return new Object[] {200, "{\"name\":\"" + name + "\",\"device_id\":\"" + deviceId
                        + "\",\"model_name\":\"Stand-in Cast\",\"build_version\":\"1.0\"}"};
            }
            String app = request.path.replaceFirst("^/apps/([^/]+).*", "$1");
            if (request.method.equals("POST") && request.path.endsWith("/run")) {
                return running.contains(app) ? new Object[] {200, media(new JSONObject(request.body))} : new Object[] {404, ""};
            }
            if (request.method.equals("POST")) running.add(app);
            else if (request.method.equals("DELETE")) running.remove(app);
            return new Object[] {request.method.equals("POST") ? 201 : 200, ""};
        });
    }

    /** Applies a media message; the media status after it. */
    private synchronized JSONObject media(JSONObject message) throws JSONException {
        positionMs = position();
        playingSince = System.currentTimeMillis();
        switch (message.getString("type")) {
            case "LOAD":
                media = message.getJSONObject("media");
                positionMs = Math.round(message.optDouble("currentTime", 0) * 1000);
                state = message.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED";
                break;
            case "PLAY": if (media != null) state = "PLAYING"; break;
            case "PAUSE": if (media != null) state = "PAUSED"; break;
            case "STOP": positionMs = 0; media = null; state = "IDLE"; break;
            case "SEEK": positionMs = Math.round(message.getDouble("currentTime") * 1000); break;
            case "SET_VOLUME": volume = message.getJSONObject("volume").getDouble("level"); break;
            default: break;
        }
        return new JSONObject().put("playerState", state).put("currentTime", position() / 1000.0)
                .put("volume", new JSONObject().put("level", volume)).putOpt("media", media);
    }

    private long position() {
        return "PLAYING".equals(state) ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    /** "host:port", for the setting cast.devices. */
    public String address() { return server.url("").substring("http://".length()); }

    @Override public void close() { server.close(); }
}
