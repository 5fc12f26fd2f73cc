/*
 * Runs the ad SDK end to end against a loopback server and prints each step instead of asserting
 * it. It reuses the server, plugin and ad-request helpers from `YASAdsTest`. Order matters: the
 * geo-check and SSP URLs are set before `initialize` so that initialization contacts the local
 * server. The consent value is polled because the geo check completes asynchronously.
 */
package com.yahoo.ads;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LoopbackServer;
import unnamed.Ad;

/**
 * The Yahoo ads SDK copy against loopback stand-ins (README): initialize, geo-IP consent check, an ad
 * request through the waterfall, a bidding token. Not a test of its own: run with -Dtest=YASAdsExample.
 */
@RunWith(RobolectricTestRunner.class)
public class YASAdsExample {
    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        try (LoopbackServer server = YASAdsTest.startServer(true)) {
            // The trailing key owns the core configuration domain; the test asserts that a
            // different key cannot change these values afterwards.
            Configuration.set(server.url("/geo/v1/user/location/current"), "com.yahoo.ads.core", "geoIpCheckUrl", "yas-core-key");
            Configuration.set(server.url("/ssp"), "com.yahoo.ads.core", "sspUrl", "yas-core-key");
            System.out.println("Geo check and SSP stand-in at " + server.url("/"));
            // The plugin is registered as enabled before `initialize`, so its adapter and
            // configuration provider are in place when the SDK starts.
            YASAds.registerPlugin(new YASAdsTest.BannerPlugin(app), true);
            System.out.println("initialize(app, \"site-1\") -> " + YASAds.initialize(app, "site-1"));
            for (Plugin plugin : YASAds.getRegisteredPlugins()) {
                System.out.println("  plugin " + plugin.getId() + " enabled=" + YASAds.isPluginEnabled(plugin.getId()));
            }
            // Polls for up to 100 × 50 ms = 5 seconds; the value stays null until the asynchronous
            // geo check has answered.
            for (int i = 0; i < 100 && YASAds.getLocationRequiresConsent() == null; i++) {
                Thread.sleep(50);
            }
            System.out.println("Location requires consent: " + YASAds.getLocationRequiresConsent());
            // The result array holds the ad, the error and the immediate flag; the 5000 timeout
            // gives the waterfall time to pass the no-fill item.
            final Object[] result = YASAdsTest.requestAd(app, 5000);
            final Ad ad = (Ad) result[0];
            System.out.println("requestAd -> error " + result[1] + ", adapter content: "
                    + (ad == null ? null : ((YASAdsTest.BannerAdapter) ad.getAdAdapter()).prepared));
            System.out.println("Bidding token: " + YASAds.getBiddingToken(app));
            // Lists every request the server recorded, so the printout shows the geo check and the
            // SSP call with their bodies.
            for (LoopbackServer.Request request : server.requests) {
                System.out.println("  server got " + request.method + " " + request.path + " " + request.body);
            }
        }
    }
}
