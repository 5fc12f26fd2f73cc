/*
 * Stand-in for an Apple TV on loopback: registered as "_airplay._tcp.local." by JmDNS on 127.0.0.1
 * (TXT model), it answers AirPlay video's HTTP requests (/server-info, /play, /rate, /scrub,
 * /playback-info, /stop) from its own state: URL, start position, rate, play state, position.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AirPlayTv implements AutoCloseable {
    /** Every video lasts this long here. */
    public static final long DURATION_MS = 600000;

    public final LoopbackServer http;
    public volatile String url;
    /** The Start-Position posted with /play, or -1 without one. */
    public volatile double startPosition = -1;
    /** "none", "playing", "paused" or "stopped". */
    public volatile String state = "none";
    public volatile double rate;
    public volatile long positionMs;
    private long playingSince;
    private final JmDNS jmdns;

    public AirPlayTv(String name) throws IOException {
        http = new LoopbackServer(this::answer);
        jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "AppleTV");
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name,
                Integer.parseInt(http.url("").replaceAll(".*:", "")), 0, 0, Collections.singletonMap("model", "AppleTV5,3")));
    }

    private synchronized Object[] answer(LoopbackServer.Request request) {
        String path = request.path;
        long position = position();
        // Only the model key is returned, whereas a real Apple TV's /server-info also lists keys
        // such as deviceid, features and protovers.
        if (path.equals("/server-info")) return ok("<plist version=\"1.0\"><dict><key>model</key><string>AppleTV5,3</string></dict></plist>");
        if (path.equals("/play")) {
            url = field(request.body, "Content-Location");
            String start = field(request.body, "Start-Position");
            startPosition = start == null ? -1 : Double.parseDouble(start);
            positionMs = startPosition > 0 ? Math.round(startPosition * DURATION_MS) : 0;
            setRate(1);
        } else if (path.startsWith("/rate?value=")) {
            positionMs = position;
            setRate(Double.parseDouble(path.substring("/rate?value=".length())));
        } else if (path.startsWith("/scrub?position=")) {
            positionMs = Math.round(Double.parseDouble(path.substring("/scrub?position=".length())) * 1000);
            playingSince = System.currentTimeMillis();
        } else if (path.equals("/scrub")) {
            // The duration is always DURATION_MS once a URL is set, unlike a real Apple TV, which
            // reports the loaded video's own length.
            return ok(String.format(Locale.US, "duration: %.6f\nposition: %.6f", url == null ? 0.0 : DURATION_MS / 1000.0, position / 1000.0));
        } else if (path.equals("/playback-info")) {
            // Only readyToPlay and rate are reported; a real Apple TV's playback-info also carries
            // keys such as duration and position.
            return ok("<plist version=\"1.0\"><dict>" + (url == null ? "<key>readyToPlay</key><false/>"
                    : "<key>readyToPlay</key><true/><key>rate</key><real>" + rate + "</real>") + "</dict></plist>");
        } else if (path.equals("/stop")) {
            url = null;
            rate = 0;
            positionMs = 0;
            state = "stopped";
        } else {
            return new Object[] {404, ""};
        }
        return ok("");
    }

    private void setRate(double value) {
        rate = value;
        state = value > 0 ? "playing" : "paused";
        playingSince = System.currentTimeMillis();
    }

    private long position() {
        return "playing".equals(state) ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    private static String field(String body, String name) {
        Matcher m = Pattern.compile("(?m)^" + name + ":\\s*(.*?)\\s*$").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    private static Object[] ok(String body) {
        return new Object[] {200, body};
    }

    @Override public void close() throws IOException {
        jmdns.close();
        http.close();
    }
}
