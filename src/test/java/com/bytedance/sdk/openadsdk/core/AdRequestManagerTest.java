/*
 * Exercises the ad request manager against a loopback HTTP server whose replies come from a map of
 * path prefix to {status, body}. gateway starts that server and stores its URL in a system
 * property. manager puts the Robolectric application into InternalContainer.context and builds a
 * manager on it, and load turns the callback-based loadAd into a blocking call. Tests replace
 * entries of the answers map between calls while the same server keeps running, so one server
 * serves several scenarios. tearDown resets the static debug flag, block list and ad switch that
 * tests change.
 */
package com.bytedance.sdk.openadsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.core.block.BlockManager;
import com.bytedance.sdk.openadsdk.core.model.AdConfig;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.ImageInfo;
import com.bytedance.sdk.openadsdk.core.model.LoadInfo;
import com.bytedance.sdk.openadsdk.event.LogEvent;
import com.bytedance.sdk.openadsdk.event.UploadResult;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class AdRequestManagerTest {
    /**
     * One creative, id 7 titled Gateway ad; it is used both as the /ad/ reply and as bid markup.
     */
    static final String AD = "{\"\":20000,\"creatives\":[{\"id\":7,\"title\":\"Gateway ad\"}]}";

    /** The gateway on loopback: answers by path prefix (status, body), 404 otherwise. */
    static LoopbackServer gateway(final Map<String, Object[]> answers) throws Exception {
        // Entries are tried in the map's iteration order, and the first prefix matching the
        // request path wins. No prefix in these maps is a prefix of another, so a HashMap's order
        // does not change the outcome. Any unmatched path gets 404 with an empty JSON object.
        final LoopbackServer server = new LoopbackServer(request -> {
            for (Map.Entry<String, Object[]> answer : answers.entrySet()) {
                if (request.path.startsWith(answer.getKey())) {
                    return answer.getValue();
                }
            }
            return new Object[] {404, "{}"};
        });
        // The property is never cleared on close, so calls made after the server is closed still
        // aim at its address.
        System.setProperty("pangle.gateway.url", server.url(""));
        return server;
    }

    static AdRequestManager manager() {
        final Application app = RuntimeEnvironment.getApplication();
        InternalContainer.context = app;
        return new AdRequestManager(app);
    }

    /** Loads an ad; returns {code (0 on success), AdInfo or message}. */
    static Object[] load(final AdRequestManager manager, final AdSlot slot) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[2];
        manager.loadAd(slot, null, 1, new NetApi.AdCallback() {
            @Override
            public void onError(final int code, final String message) {
                result[0] = code;
                result[1] = message;
                done.countDown();
            }

            @Override
            public void onSuccess(final AdInfo adInfo, final LoadInfo loadInfo) {
                result[0] = 0;
                result[1] = adInfo;
                done.countDown();
            }
        });
        // If neither callback runs within 10 seconds, the test fails here instead of returning a
        // half-filled array.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }

    /**
     * JUnit builds a fresh map for each test instance and setUp fills it. A later put on the same
     * key changes the reply to every following request of that test.
     */
    final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    @Before
    public void setUp() {
        answers.put("/ad/", new Object[] {200, AD});
        answers.put("/log/", new Object[] {200, "{}"});
        answers.put("/api/", new Object[] {200, "{\"\":20000}"});
        answers.put("/template", new Object[] {200, "{\"id\":\"t1\"}"});
        answers.put("/track", new Object[] {200, "ok"});
    }

    /**
     * These settings are static and outlive a test, so each one is reset whether or not the test
     * changed it.
     */
    @After
    public void tearDown() {
        GlobalInfo.getInstance().debugMode = false;
        BlockManager.blocked.clear();
        InternalContainer.getSettings().adEnabled = true;
    }

    @Test
    public void loadAdPostsToGatewayAndParsesAds() throws Exception {
        try (LoopbackServer server = gateway(answers)) {
            GlobalInfo.getInstance().debugMode = true;
            final AdSlot slot = new AdSlot.Builder().setCodeId("901").build();
            // Taken just before the load, so the value recorded in debug mode can be bounded from
            // below.
            final long before = System.currentTimeMillis();
            final Object[] result = load(manager(), slot);
            assertEquals(0, result[0]);
            assertEquals("Gateway ad", ((AdInfo) result[1]).getAds().get(0).title);
            // Only the first request is inspected: it must be a POST whose JSON body has a data
            // field.
            assertEquals("POST", server.requests.get(0).method);
            assertTrue(new JSONObject(server.requests.get(0).body).has("data"));
            // debug mode records the response time (a number), not the request's TimeRecord again
            assertTrue((Long) slot.getRequestExtraMap().get("") >= before);
        }
    }

    @Test
    public void loadAdErrorsAndBidMarkup() throws Exception {
        try (LoopbackServer server = gateway(answers)) {
            final AdRequestManager manager = manager();
            // A slot with bid markup is answered from the markup alone: it succeeds, and the
            // server has seen no request.
            final Object[] bid = load(manager, new AdSlot.Builder().setCodeId("1").setBidAdm(AD).build());
            assertEquals(0, bid[0]);
            assertTrue(server.requests.isEmpty());

            // Each put replaces the /ad/ reply for the next load. A 200 whose body carries 40029
            // is reported as -100, while a 503 status is passed through as error code 503.
            answers.put("/ad/", new Object[] {200, "{\"\":40029}"});
            assertEquals(-100, load(manager, new AdSlot.Builder().setCodeId("1").build())[0]);
            answers.put("/ad/", new Object[] {503, "{}"});
            assertEquals(503, load(manager, new AdSlot.Builder().setCodeId("1").build())[0]);
            // Code id 2 is on BlockManager's list, so its load fails with -8; with ads disabled in
            // the settings, even id 1 fails with -16.
            BlockManager.blocked.add("2");
            assertEquals(-8, load(manager, new AdSlot.Builder().setCodeId("2").build())[0]);
            InternalContainer.getSettings().adEnabled = false;
            assertEquals(-16, load(manager, new AdSlot.Builder().setCodeId("1").build())[0]);
        }
        // adEnabled is restored first so the -16 refusal does not answer again. The server is
        // closed, but the gateway URL still points at it, and a fresh manager's load then ends in
        // 601.
        InternalContainer.getSettings().adEnabled = true;
        assertEquals(601, load(manager(), new AdSlot.Builder().setCodeId("1").build())[0]);
    }

    @Test
    public void uploadsConfigTemplateAndPings() throws Exception {
        try (LoopbackServer server = gateway(answers)) {
            final AdRequestManager manager = manager();
            // Uploads are synchronous and return an UploadResult. A 200 reply whose body carries
            // the string fail counts as not successful but retryable.
            final LogEvent event = new LogEvent(new JSONObject().put("", "unit"));
            assertTrue(manager.uploadEvents(Collections.singletonList(event)).success);
            answers.put("/log/", new Object[] {200, "{\"\":\"fail\"}"});
            final UploadResult refused = manager.uploadEvents(Collections.singletonList(event));
            assertFalse(refused.success);
            assertTrue(refused.retry);

            // uploadStats succeeds on the default /api/ reply and reports retry once the body
            // carries 60005. It returns null for an empty JSON object, so callers must check for
            // null.
            assertTrue(manager.uploadStats(new JSONObject().put("n", 1)).success);
            answers.put("/api/", new Object[] {200, "{\"\":60005}"});
            assertTrue(manager.uploadStats(new JSONObject().put("n", 1)).retry);
            assertNull(manager.uploadStats(new JSONObject()));

            // The /api/ reply still carries 60005 from the change above, and onError is expected
            // to receive that same number as its code.
            final CountDownLatch config = new CountDownLatch(1);
            final int[] code = new int[1];
            manager.fetchConfig(new JSONObject().put("n", 1), new NetApi.ConfigCallback() {
                @Override
                public void onError(final int errorCode, final String message) {
                    code[0] = errorCode;
                    config.countDown();
                }

                @Override
                public void onSuccess(final AdRequestManager.ConfigResponse response) {
                    config.countDown();
                }
            });
            assertTrue(config.await(10, TimeUnit.SECONDS));
            assertEquals(60005, code[0]);

            assertEquals("t1", manager.fetchTemplateModel().json.getString("id"));

            // reportUrl, sendFilterWords and sendEvent return before their requests arrive. The
            // test therefore counts from seen and polls up to 100 times at 20 ms, about 2 s, for
            // three new requests.
            final int seen = server.requests.size();
            manager.reportUrl(server.url("/track?ad=7"));
            manager.sendFilterWords("7", Collections.singletonList(new FilterWord("w1")));
            manager.sendEvent(new JSONObject().put("click", 1), server.url("/track/event"));
            for (int i = 0; i < 100 && server.requests.size() < seen + 3; i++) {
                Thread.sleep(20);
            }
            assertEquals(seen + 3, server.requests.size());
        }
    }

    @Test
    public void adConfigKeepsUpAndDownTimesAndImageInfoNeedsUrlAndSize() throws Exception {
        // Reflection reads downTime and upTime directly. The boxed Long comparisons show that both
        // are stored as longs with the values passed to the builder.
        final AdConfig config = new AdConfig.AdConfigBuilder().setDownTime(100).setUpTime(250).build();
        final Field down = AdConfig.class.getDeclaredField("downTime");
        final Field up = AdConfig.class.getDeclaredField("upTime");
        down.setAccessible(true);
        up.setAccessible(true);
        assertEquals(100L, down.get(config));
        assertEquals(250L, up.get(config));
        assertTrue(config.toJson().length() > 0);

        // toTTImage returns null while the height is unset, even with a URL and a width. Once 50
        // is set, the result keeps height 50 and width 320.
        final ImageInfo image = new ImageInfo();
        image.setUrl("http://127.0.0.1/i.png");
        image.setWidth(320);
        assertNull(ImageInfo.toTTImage(image));
        image.setHeight(50);
        assertEquals(50, ImageInfo.toTTImage(image).getHeight());
        assertEquals(320, ImageInfo.toTTImage(image).getWidth());
    }
}
