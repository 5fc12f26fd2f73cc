/*
 * Drives the ad request manager end to end against a loopback server and prints each outcome
 * instead of asserting it. The answers map, keyed by path prefix, goes to
 * AdRequestManagerTest.gateway, which starts the server and publishes its URL in a system property
 * before the manager is built. The manager then loads an ad over the network, loads one from bid
 * markup, uploads events and stats, and fetches a template model. Finally every request the server
 * received is listed, so the log shows which of those calls actually went over the wire.
 */
package com.bytedance.sdk.openadsdk.core;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.core.model.AdInfo;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.event.LogEvent;
import com.bytedance.sdk.openadsdk.event.UploadResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LoopbackServer;

/**
 * The Pangle network gateway copy against a loopback stand-in (README): load an ad, parse a bid
 * markup, upload events and stats, fetch a template. Not a test of its own: run with
 * -Dtest=AdRequestManagerExample.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRequestManagerExample {
    @Test
    public void run() throws Exception {
        // Each value is {HTTP status, body}; these mirror AdRequestManagerTest.setUp, except that
        // the template reply also carries a version and no /track entry exists.
        final Map<String, Object[]> answers = new HashMap<>();
        answers.put("/ad/", new Object[] {200, AdRequestManagerTest.AD});
        answers.put("/log/", new Object[] {200, "{}"});
        answers.put("/api/", new Object[] {200, "{\"\":20000}"});
        answers.put("/template", new Object[] {200, "{\"id\":\"t1\",\"version\":\"3\"}"});
        // Closing the server when the block ends; the system property it set is left in place.
        try (LoopbackServer server = AdRequestManagerTest.gateway(answers)) {
            System.out.println("Gateway stand-in at " + server.url("/") + " (system property pangle.gateway.url)");
            final AdRequestManager manager = AdRequestManagerTest.manager();
            print("loadAd", AdRequestManagerTest.load(manager, new AdSlot.Builder().setCodeId("901").build()));
            // This markup carries its own creative, so the load is expected to succeed without an
            // /ad/ request, as loadAdErrorsAndBidMarkup asserts; the request dump at the end shows
            // whether one was made.
            final String bid = "{\"\":20000,\"creatives\":[{\"id\":3,\"title\":\"Bid markup ad\"}]}";
            print("loadAd with bid markup", AdRequestManagerTest.load(manager,
                    new AdSlot.Builder().setCodeId("902").setBidAdm(bid).build()));
            final UploadResult events = manager.uploadEvents(
                    Collections.singletonList(new LogEvent(new JSONObject().put("", "banner"))));
            System.out.println("uploadEvents -> success " + events.success + ", http " + events.code);
            final UploadResult stats = manager.uploadStats(new JSONObject().put("loads", 2));
            System.out.println("uploadStats -> success " + stats.success + ", http " + stats.code);
            System.out.println("fetchTemplateModel -> " + manager.fetchTemplateModel().json);
            // The recorded requests come in arrival order, so the dump follows the order of the
            // calls above.
            for (LoopbackServer.Request request : server.requests) {
                System.out.println("  gateway got " + request.method + " " + request.path + " " + request.body);
            }
        }
    }

    /**
     * result is the {code, payload} pair filled by AdRequestManagerTest.load: an AdInfo payload
     * prints one line per ad, and anything else is printed as an error code followed by its
     * message.
     */
    private static void print(final String what, final Object[] result) {
        if (result[1] instanceof AdInfo) {
            for (MaterialMeta ad : ((AdInfo) result[1]).getAds()) {
                System.out.println(what + " -> ad " + ad.id + " \"" + ad.title + "\"");
            }
        } else {
            System.out.println(what + " -> error " + result[0] + " " + result[1]);
        }
    }
}
