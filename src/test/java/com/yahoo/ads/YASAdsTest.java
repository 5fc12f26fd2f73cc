/*
 * Tests the ad SDK's initialization, geo consent check, waterfall ad request and bidding token
 * against a loopback HTTP server. `startServer` answers geo paths with an isEU flag and every
 * other path with a two-item waterfall. The first item is an error and the second is banner
 * content built from the request's siteId. `BannerPlugin` registers `BannerAdapter` for content
 * starting with "banner", together with a configuration provider that counts down a latch when it
 * is updated. `requestAd` turns the callback-based request into a blocking call that the tests and
 * the example share.
 */
package com.yahoo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LoopbackServer;
import unnamed.Ad;
import unnamed.AdAdapter;
import unnamed.AdError;
import unnamed.AdRequestParams;

@RunWith(RobolectricTestRunner.class)
public class YASAdsTest {
    /** The geo check and the SSP on loopback: the SSP's first item is a no-fill, the second an ad for the site. */
    static LoopbackServer startServer(final boolean isEU) throws Exception {
        // The siteId is echoed from the request body into the banner text, so the prepared content
        // shows which site id the SDK sent.
        return new LoopbackServer(request -> request.path.startsWith("/geo")
                ? new Object[] {200, "{\"locations\":[{\"isEU\":" + isEU + "}]}"}
                : new Object[] {200, "{\"items\":[{\"error\":\"no bid\",\"code\":-1},{\"content\":\"banner for "
                        + new JSONObject(request.body).getString("siteId") + "\"}]}"});
    }

    /** An adapter for banner content, and a plugin that registers it and a configuration provider. */
    public static final class BannerAdapter implements AdAdapter {
        /**
         * Holds the content from the last `prepare` call, so tests can tell which waterfall item
         * reached the adapter.
         */
        String prepared;

        @Override
        public AdError prepare(final Ad ad, final AdRequestParams content) {
            prepared = content.content;
            // A null `AdError` reports that preparation succeeded.
            return null;
        }
    }

    static final class BannerPlugin extends Plugin {
        /**
         * Released the first time the SDK asks this plugin's configuration provider to update,
         * letting a test wait for the refresh.
         */
        final CountDownLatch providerUpdated = new CountDownLatch(1);

        BannerPlugin(final Application application) {
            super(application, "test.banner", "Banner");
        }

        @Override
        protected void initialize() {
            // The predicate matches only content starting with "banner", so this adapter handles
            // the second waterfall item.
            registerAdapter(BannerPlugin.class, BannerAdapter.class, content -> content.content.startsWith("banner"));
            registerConfigurationProvider(new ConfigurationProvider() {
                @Override
                public String getId() {
                    return "test.banner.config";
                }

                @Override
                public void update(final ConfigurationProviderListener listener) {
                    // The listener is never called; this provider exists only to show that the
                    // update happened.
                    providerUpdated.countDown();
                }
            });
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }
    }

    /**
     * Blocks until the request callback fires, then returns the ad, the error and the immediate
     * flag in that order.
     */
    static Object[] requestAd(final Application app, final int timeout) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[3];
        // Passing null for the third argument sends the request with nothing extra.
        YASAds.requestAd(app, BannerPlugin.class, null, timeout, (ad, error, immediate) -> {
            result[0] = ad;
            result[1] = error;
            result[2] = immediate;
            done.countDown();
        });
        // Fails the test when no callback arrives within 10 seconds, rather than returning an
        // array of nulls.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void initializeCheckGeoAndRequestAdThroughWaterfall() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        try (LoopbackServer server = startServer(true)) {
            Configuration.set(server.url("/geo/v1/user/location/current"), "com.yahoo.ads.core", "geoIpCheckUrl", "yas-core-key");
            Configuration.set(server.url("/ssp"), "com.yahoo.ads.core", "sspUrl", "yas-core-key");
            final BannerPlugin plugin = new BannerPlugin(app);
            assertTrue(YASAds.registerPlugin(plugin, true));

            assertTrue(YASAds.initialize(app, "site-1"));
            // A second `initialize` returns false and keeps "site-1", which is why the banner
            // content and the bidding token both carry "site-1".
            assertFalse(YASAds.initialize(app, "site-2"));
            // The network plugin is enabled by initialization itself, not by this test.
            assertTrue(YASAds.isPluginEnabled("com.yahoo.ads.network"));
            // the refresh runnable updates the registered configuration providers
            assertTrue(plugin.providerUpdated.await(10, TimeUnit.SECONDS));
            // the geo check answers isEU=true: stored for getLocationRequiresConsent
            for (int i = 0; i < 100 && YASAds.getLocationRequiresConsent() == null; i++) {
                Thread.sleep(50);
            }
            assertEquals(Boolean.TRUE, YASAds.getLocationRequiresConsent());
            // the core domain is protected: another key cannot change its values
            assertFalse(Configuration.set("x", "com.yahoo.ads.core", "geoIpCheckUrl", "other-key"));

            final Object[] result = requestAd(app, 5000);
            assertNull(result[1]);
            final Ad ad = (Ad) result[0];
            assertEquals("banner for site-1", ((BannerAdapter) ad.getAdAdapter()).prepared);
            // The response stores the waterfall item that filled the ad under this key.
            assertNotNull(ad.get("response.waterfallItem", Waterfall.WaterfallItem.class, null));

            // A zero timeout is refused: the callback gets an error naming the rule and reports it
            // as immediate.
            final Object[] refused = requestAd(app, 0);
            assertTrue(refused[1].toString().contains("timeout must be greater than zero"));
            assertEquals(true, refused[2]);

            // The bidding token is Base64 of a UTF-8 JSON document that includes the site id.
            final String token = new String(Base64.decode(YASAds.getBiddingToken(app), Base64.DEFAULT), "UTF-8");
            assertEquals("site-1", new JSONObject(token).getString("siteId"));
        }
    }

    @Test
    public void unforcedLocationRefreshRunsOnceAndSchedulesTheNext() throws Exception {
        try (LoopbackServer server = startServer(false)) {
            Configuration.set(server.url("/geo"), "com.yahoo.ads.core", "geoIpCheckUrl", "yas-core-key");
            // The requests left over from server setup are cleared so that the count below covers
            // only the scheduled call.
            server.requests.clear();
            YASAds.scheduleLocationRequest(0, false);
            // The assertion runs right after the call returns, so the unforced request with zero
            // delay must have been sent within that call.
            assertEquals(1, server.requests.size());
            assertEquals("GET", server.requests.get(0).method);
        }
    }
}
