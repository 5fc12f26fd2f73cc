/*
 * Stand-in for a TV or receiver on the network: answers SSDP M-SEARCH for its service type on a
 * loopback UDP port and serves its UPnP description over HTTP on loopback.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SsdpDevice {
    private final String serviceType;
    private final String friendlyName;
    private final String modelName;
    private final String uuid = UUID.randomUUID().toString();
    private DatagramSocket socket;
    private HttpServer http;

    public SsdpDevice(String serviceType, String friendlyName, String modelName) {
        this.serviceType = serviceType;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
    }

    /** Starts both servers; returns the "host:port" to send searches to. */
    public String start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, requestedPort()), 0);
        http.createContext("/description.xml", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>Stand-in</manufacturer>"
                    + "<modelName>" + modelName + "</modelName><UDN>uuid:" + uuid + "</UDN>" + services() + "</device></root>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.getResponseHeaders().set("Application-URL", "http://127.0.0.1:" + http.getAddress().getPort() + "/apps/");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        addContexts(http);
        http.start();
        socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        final DatagramSocket s = socket;
        Thread answering = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!s.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    s.receive(packet);
                    answer(s, packet);
                } catch (IOException e) {
                    // closed
                }
            }
        }, "ssdp-device");
        answering.setDaemon(true);
        answering.start();
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void answer(DatagramSocket s, DatagramPacket packet) throws IOException {
        String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        if (!request.startsWith("M-SEARCH")) return;
        String st = null;
        for (String line : request.split("\r\n")) {
            if (line.regionMatches(true, 0, "ST:", 0, 3)) st = line.substring(3).trim();
        }
        if ("ssdp:all".equals(st)) st = serviceType;
        if (!answers(st)) return;
        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + st
                + "\r\nUSN: uuid:" + uuid(st) + "::" + st
                + "\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
    }

    /** Whether this device offers the searched service type (subclasses offering several widen it). */
    protected boolean answers(String st) { return serviceType.equals(st); }

    /** The UUID the device answers a search for the service type with (one for all here). */
    protected String uuid(String st) { return uuid; }

    /** The HTTP port to listen on (0: a free one). */
    protected int requestedPort() { return 0; }

    /** The description's service list (none here). */
    protected String services() { return ""; }

    /** Further paths a subclass serves beside the description. */
    protected void addContexts(HttpServer http) { }

    public String getUuid() { return uuid; }

    /** The port of the description and the paths beside it. */
    public int httpPort() { return http.getAddress().getPort(); }

    public void stop() {
        if (socket != null) socket.close();
        if (http != null) http.stop(0);
    }
}
