/*
 * Stand-in for a Samsung Tizen TV on loopback: its REST port answers an app launch (POST
 * /api/v2/applications/<id>) with 404 until the app is installed by a PUT to the same path; its
 * channel websocket says ms.channel.connect to each client and keeps the messages clients send.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class TizenTv implements AutoCloseable {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<String> channels = new CopyOnWriteArrayList<>();
    public final LoopbackServer rest;
    public volatile boolean installed;
    private final WebSocketServer socket;

    public TizenTv() throws Exception {
        rest = new LoopbackServer(request -> {
            if (request.method.equals("PUT")) installed = true;
            return new Object[] {installed ? 200 : 404, "{}"};
        });
        socket = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
                channels.add(handshake.getResourceDescriptor());
                sayConnected(conn);
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { messages.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { }
        };
        socket.start();
        for (int i = 0; i < 100 && socket.getPort() == 0; i++) Thread.sleep(20);
    }

    private static void sayConnected(WebSocket conn) {
        conn.send("{\"event\":\"ms.channel.connect\",\"data\":{}}");
    }

    /** Says ms.channel.connect again to every client (as a TV does when another client joins). */
    public void sayConnectedAgain() {
        for (WebSocket conn : socket.getConnections()) sayConnected(conn);
    }

    public int restPort() { return Integer.parseInt(rest.url("").replaceAll(".*:", "")); }
    public int socketPort() { return socket.getPort(); }

    @Override public void close() throws Exception {
        rest.close();
        socket.stop(100);
    }
}
