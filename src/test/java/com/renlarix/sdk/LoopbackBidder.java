/*
 * Answers OpenRTB bid requests over HTTP on a loopback port and records each one. url and
 * placement build the addresses and the placement JSON a test hands to the code under test, handle
 * serves each request on the server's thread, and await idles the main looper so callbacks posted
 * by that code run while the test waits. The recorded lists are copy-on-write because the server
 * thread adds to them while the test reads.
 */
package com.renlarix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Test helper: a stand-in OpenRTB bidder on 127.0.0.1 (ephemeral port). POST /bid/{price} answers
 * one bid at that price for the request's impression; /bid/0 answers 204 (no bid); /fail answers 500.
 * Keeps each request's JSON (gunzipped when sent with Content-Encoding: gzip) and headers.
 */
public class LoopbackBidder implements AutoCloseable {
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    public final List<String> contentEncodings = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LoopbackBidder() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Placement config of endpoints {url path, tag id, media types}, as the setting "renlarix.placements" holds it. */
    public JSONObject placement(String... pathAndTagIds) throws Exception {
        JSONArray endpoints = new JSONArray();
        // Arguments come in pairs of path and tag id, each pair one endpoint offering banner only;
        // placement("/bid/2", "t1") gives one endpoint whose url ends in /bid/2.
        for (int i = 0; i < pathAndTagIds.length; i += 2) {
            endpoints.put(new JSONObject().put("url", url(pathAndTagIds[i])).put("tagid", pathAndTagIds[i + 1])
                    .put("media_types", new JSONArray().put("banner")));
        }
        return new JSONObject().put("openrtb", new JSONObject().put("endpoints", endpoints));
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            contentEncodings.add(encoding + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            InputStream in = "gzip".equals(encoding) ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            String path = exchange.getRequestURI().getPath();
            // /bid/1.5 bids 1.5 and /bid/0 gets 204; any other path gets -1 and so 500, while
            // /bid/x fails to parse and ends in the 400 below.
            double price = path.startsWith("/bid/") ? Double.parseDouble(path.substring(5)) : -1;
            if (price < 0) {
                exchange.sendResponseHeaders(500, -1);
            } else if (price == 0) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                // The bid answers the first impression and echoes the request id, so a request
                // without imp or id also ends in 400.
                String impId = request.getJSONArray("imp").getJSONObject(0).getString("id");
                JSONObject bid = new JSONObject().put("id", "b1").put("impid", impId).put("price", price)
                        .put("adm", "<html><body>Ad at " + price + "</body></html>");
                byte[] body = new JSONObject().put("id", request.getString("id")).put("cur", "USD")
                        .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid))))
                        .toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            // Any failure while reading or answering, such as a body that is not JSON, answers
            // 400.
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Returns the condition's final value, so a caller gets false after 10 s rather than an
        // exception.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
