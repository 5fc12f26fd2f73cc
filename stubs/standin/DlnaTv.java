/*
 * Stand-in for a TV with a DLNA media renderer and DIAL on loopback: found by SSDP for both
 * service types, it answers UPnP AVTransport and RenderingControl SOAP actions from its own state
 * (URI, transport state, position, volume) and starts DIAL apps posted to /apps/<name>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaTv extends SsdpDevice {
    public static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";

    public volatile String uri;
    public volatile String state = "NO_MEDIA_PRESENT";
    public volatile long positionMs;
    public volatile int volume = 20;
    /** DIAL launches as "name body". */
    public final List<String> launches = new CopyOnWriteArrayList<>();
    private long playingSince;

    public DlnaTv(String friendlyName) {
        this(friendlyName, "Stand-in DLNA TV");
    }

    protected DlnaTv(String friendlyName, String modelName) {
        super(RENDERER, friendlyName, modelName);
    }

    @Override protected boolean answers(String st) {
        return RENDERER.equals(st) || DIAL.equals(st);
    }

    @Override protected String services() {
        return "<serviceList>"
                + service("AVTransport") + service("RenderingControl")
                + "</serviceList>";
    }

    private static String service(String name) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType>"
                + "<controlURL>/" + name + "/control</controlURL></service>";
    }

    @Override protected void addContexts(HttpServer http) {
        http.createContext("/AVTransport/control", this::soap);
        http.createContext("/RenderingControl/control", this::soap);
        http.createContext("/apps/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/apps/".length());
            launches.add(name + " " + read(exchange.getRequestBody()));
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + http.getAddress().getPort() + "/apps/" + name + "/run");
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
    }

    private synchronized void soap(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String type = action.substring(0, action.indexOf('#'));
        String name = action.substring(action.indexOf('#') + 1);
        String body = read(exchange.getRequestBody());
        String out = "";
        int status = 200;
        long position = position();
        switch (name) {
            case "SetAVTransportURI": uri = arg(body, "CurrentURI"); state = "STOPPED"; positionMs = 0; break;
            case "Play": if (uri == null) status = 500; else { state = "PLAYING"; playingSince = System.currentTimeMillis(); } break;
            case "Pause": positionMs = position; state = "PAUSED_PLAYBACK"; break;
            case "Stop": positionMs = 0; state = "STOPPED"; break;
            // The Unit argument is ignored and Target is always read as H:MM:SS with any fraction
            // dropped, whereas a real renderer honours Unit values such as REL_TIME or TRACK_NR.
            case "Seek": positionMs = millis(arg(body, "Target")); playingSince = System.currentTimeMillis(); break;
            // TrackDuration is fixed at ten minutes and other GetPositionInfo outputs, such as
            // TrackURI and AbsTime, are left out, unlike a real renderer, which reports the loaded
            // track.
            case "GetPositionInfo": out = "<RelTime>" + time(position) + "</RelTime><TrackDuration>00:10:00</TrackDuration>"; break;
            // A real renderer also returns CurrentTransportStatus and CurrentSpeed for
            // GetTransportInfo; this stub gives the state alone.
            case "GetTransportInfo": out = "<CurrentTransportState>" + state + "</CurrentTransportState>"; break;
            case "SetVolume": volume = Integer.parseInt(arg(body, "DesiredVolume")); break;
            case "GetVolume": out = "<CurrentVolume>" + volume + "</CurrentVolume>"; break;
            default: status = 500;
        }
        // Faults here carry no detail element with a UPnP errorCode, which real UPnP devices put
        // inside the UPnPError fault.
        byte[] reply = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + (status == 200 ? "<u:" + name + "Response xmlns:u=\"" + type + "\">" + out + "</u:" + name + "Response>"
                : "<s:Fault><faultstring>UPnPError</faultstring></s:Fault>")
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(reply);
        }
    }

    private long position() {
        return "PLAYING".equals(state) ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    private static long millis(String time) {
        String[] p = time.split(":");
        return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2].split("\\.")[0])) * 1000;
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
