/*
 * Tests the identity provider's envelope helpers against an HTTPS server on 127.0.0.1. The tests
 * cover the send gate, the URL built from the targeting email or from a stored envelope, and
 * sendApiRequest passing the envelope, or null, to a callback. loopbackServer loads a key store
 * from the test resources and makes its TLS context the default for HttpsURLConnection. It also
 * points the "renlarix.liveramp.host" setting at the server's port. The handler records each query
 * string and the callback appends each envelope, so the tests compare those two lists. @After
 * clears the email, phone number, tracking flag and host.
 */
package com.renlarix.sdk.identity.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlarix.sdk.LoopbackBidder;
import com.renlarix.sdk.RenlaRixSettings;
import com.renlarix.sdk.RenlaRixTargetingData;
import com.renlarix.sdk.crypto.Crypto;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class LiveRampIdProviderHelpersTest {
    /**
     * Query strings as the server received them, in request order.
     */
    private final List<String> queries = new ArrayList<>();
    /**
     * Values passed to the callback, including null for a reply without an envelope.
     */
    private final List<String> envelopes = new ArrayList<>();
    /**
     * Set by the callback and reset before each send; await polls it.
     */
    private boolean answered;

    @After
    public void clearSettings() {
        RenlaRixTargetingData.setEmail(null);
        RenlaRixTargetingData.setPhoneNumber(null);
        RenlaRixSettings.setAdvertisingIdInfo(null, false);
        System.clearProperty("renlarix.liveramp.host");
    }

    /** The envelope GET to the (loopback) host of the setting sends the hashed email; the envelope comes back; a reply without one gives null. */
    @Test
    public void fetchesEnvelope() throws Exception {
        HttpsServer server = loopbackServer();
        try {
            RenlaRixTargetingData.setEmail("a@b.c");
            LiveRampIdProvider provider = new LiveRampIdProvider("p7", "app://caster");
            // An email is set and tracking is not limited, so the gate lets the request through.
            assertTrue(LiveRampIdProviderHelpersKt.isAllowedToSendRequest(provider));
            String url = LiveRampIdProviderHelpersKt.getEnvelopeRefreshUrl(provider);
            // With only an email, the query repeats type 4 three times after the pid, with the
            // SHA-1, SHA-256 and MD5 of the email in that order.
            assertEquals("https://127.0.0.1:" + server.getAddress().getPort() + "/api/identity/envelope?pid=p7&it=4&iv="
                    + Crypto.sha1("a@b.c") + "&it=4&iv=" + Crypto.sha256("a@b.c") + "&it=4&iv=" + Crypto.md5("a@b.c"), url);
            send(provider, url);
            // The server saw exactly the query string the helper built.
            assertEquals(url.substring(url.indexOf('?') + 1), queries.get(0));
            assertEquals("E-1", envelopes.get(0));

            // Once an envelope is stored, the URL switches to the refresh path and carries the
            // envelope itself with type 19.
            provider.setLiveRampId(new LiveRampIdProvider.LiveRampId(List.of(new LiveRampIdProvider.Uid("E-1"))));
            url = LiveRampIdProviderHelpersKt.getEnvelopeRefreshUrl(provider);
            assertTrue(url, url.endsWith("/envelope/refresh?pid=p7&it=19&iv=E-1"));
            send(provider, url);
            // The refresh reply is "{}" with no envelope field, so the callback receives null.
            assertEquals("[E-1, null]", envelopes.toString());
        } finally {
            server.stop(0);
        }
    }

    /** No request under limited tracking or without an email or phone number. */
    @Test
    public void sendGate() {
        LiveRampIdProvider provider = new LiveRampIdProvider("p7", "app://caster");
        // Neither email nor phone number is set yet.
        assertFalse(LiveRampIdProviderHelpersKt.isAllowedToSendRequest(provider));
        RenlaRixTargetingData.setPhoneNumber("+100");
        RenlaRixSettings.setAdvertisingIdInfo(null, true);
        // A phone number is present, but limited tracking alone closes the gate.
        assertFalse(LiveRampIdProviderHelpersKt.isAllowedToSendRequest(provider));
    }

    /**
     * Resets the flag, sends, and blocks until the callback has run. The callback returns
     * Unit.INSTANCE because it implements a Kotlin function type.
     */
    private void send(LiveRampIdProvider provider, String url) throws InterruptedException {
        answered = false;
        LiveRampIdProviderHelpersKt.sendApiRequest(provider, url, envelope -> {
            envelopes.add(envelope);
            answered = true;
            return Unit.INSTANCE;
        });
        assertTrue(LoopbackBidder.await(() -> answered));
    }

    /** HTTPS stand-in on 127.0.0.1: /envelope answers an envelope, /envelope/refresh a reply without one. */
    private HttpsServer loopbackServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // A PKCS12 file next to this test class, opened with the same password that unlocks its
        // keys.
        keys.load(getClass().getResourceAsStream("loopback.p12"), "loopback".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "loopback".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same key store serves as the trust store, so the client accepts the server's own
        // certificate.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // This replaces the default socket factory for the whole JVM, not just this test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/identity/envelope", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // One context handles both paths: the refresh path answers "{}" and the plain path
            // answers envelope "E-1".
            byte[] body = (exchange.getRequestURI().getPath().endsWith("/refresh") ? "{}" : "{\"envelope\":\"E-1\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Host and port only, without a scheme; the helper builds the https URL from it.
        System.setProperty("renlarix.liveramp.host", "127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
