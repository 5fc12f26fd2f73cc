/*
 * Stand-in for an LG Netcast TV on loopback: a DLNA TV (media renderer, DIAL) whose description
 * names Netcast, serving UDAP pairing on its own port: showKey shows a new six-digit key, hello
 * with that key answers 200, with another 401. Pairing requests are recorded.
 */
package standin;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;

public class NetcastTv extends DlnaTv {
    /** The key the TV shows, null until asked to show one. */
    public volatile String key;
    public LoopbackServer udap;

    public NetcastTv(String friendlyName) {
        super(friendlyName, "Netcast");
    }

    @Override public String start() throws IOException {
        udap = new LoopbackServer(this::pairing);
        return super.start();
    }

    /** The UDAP port, for the setting `netcast.port`. */
    public int udapPort() {
        return URI.create(udap.url("/")).getPort();
    }

    private Object[] pairing(LoopbackServer.Request request) {
        if (!"POST".equals(request.method) || !"/udap/api/pairing".equals(request.path)) return new Object[] {404, ""};
        if (request.body.contains("<name>showKey</name>")) {
            key = String.format("%06d", new SecureRandom().nextInt(1000000));
            return new Object[] {200, ""};
        }
        if (request.body.contains("<name>hello</name>")) {
            return new Object[] {key != null && request.body.contains("<value>" + key + "</value>") ? 200 : 401, ""};
        }
        return new Object[] {400, ""};
    }

    @Override public void stop() {
        super.stop();
        if (udap != null) udap.close();
    }
}
