// Stand-in for Java-WebSocket's client under its shortened name (WebOsClient, TizenLauncher): J connect,
// I close, Y send, y setConnectionLostTimeout; W, T, P, S, X are onOpen, onMessage, onClose, onError
// and onSetSSLParameters.
package unnamed;

import java.net.URI;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public abstract class nj3 extends WebSocketClient {
    public nj3(URI serverUri) {
        super(serverUri);
    }

    public void J() { connect(); }
    public void I() { close(); }
    public void Y(String text) { send(text); }
    public void y(int seconds) { setConnectionLostTimeout(seconds); }

    public abstract void W(ServerHandshake handshake);
    public abstract void T(String message);
    public abstract void P(int code, String reason, boolean remote);
    public abstract void S(Exception ex);
    public void X(SSLParameters sslParameters) { super.onSetSSLParameters(sslParameters); }

    @Override public final void onOpen(ServerHandshake handshake) { W(handshake); }
    @Override public final void onMessage(String message) { T(message); }
    @Override public final void onClose(int code, String reason, boolean remote) { P(code, reason, remote); }
    @Override public final void onError(Exception ex) { S(ex); }
    @Override protected final void onSetSSLParameters(SSLParameters sslParameters) { X(sslParameters); }
}
