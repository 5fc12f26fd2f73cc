/*
 * Tests the monitor that keeps a cached pull-tab ad fresh. Started on a controller, it requests a
 * replacement 15 s before the five-minute expiry and reports each step through its Listener, whose
 * callbacks are recorded by name in events. Timing is driven by idling Robolectric's main looper.
 * The monitor's age check uses the wall clock, though, so one test rewrites the private start
 * timestamp by reflection, and observer reads the private lifecycle observer the same way. Each
 * controller gets a fresh activity, size 320x50, a no-op AdListener and banner as its default
 * media type.
 */
package com.renlarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.rtb.MfxMediaType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RtbCacheMonitorTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void clearSettings() {
        System.clearProperty("renlarix.placements");
    }

    /** 15 s before the 5-minute expiry the monitor loads a new ad from the bidder and hands it over. */
    @Test
    public void reloadsBeforeExpiry() throws Throwable {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            // One endpoint bidding 2 with tag id 5, under the placement name "pt" that the
            // controller uses.
            System.setProperty("renlarix.placements", new JSONObject().put("pt", bidder.placement("/bid/2", "5")).toString());
            RtbCacheMonitor monitor = new RtbCacheMonitor(controller(), listener());
            monitor.startMonitor();
            // 284 s is one second before the reload point at 300 − 15 = 285 s, so nothing may have
            // happened yet.
            RenlaRixPullTabAdTest.idle(Duration.ofSeconds(284));
            assertTrue(events.isEmpty());
            RenlaRixPullTabAdTest.idle(Duration.ofSeconds(1));
            // Crossing 285 s starts the reload; the bidder's reply arrives outside the looper, so
            // await polls until both callbacks are in.
            assertTrue(LoopbackBidder.await(() -> events.size() == 2));
            // By now 345 s have passed, beyond the original five minutes; the unchanged two-event
            // list shows that no expiry fires once the new ad has been handed over.
            RenlaRixPullTabAdTest.idle(Duration.ofSeconds(60));
            assertEquals("[onNewRtbRequested, onNewAdFullyLoaded 2.0]", events.toString());
        }
    }

    /** Paused and resumed while the reload is in flight: no second request on the same controller. */
    @Test
    public void resumeDuringReloadSendsNoSecondRequest() throws Throwable {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            System.setProperty("renlarix.placements", new JSONObject().put("pt", bidder.placement("/bid/2", "5")).toString());
            AdController controller = controller();
            RtbCacheMonitor monitor = new RtbCacheMonitor(controller, listener());
            monitor.startMonitor();
            RenlaRixPullTabAdTest.idle(Duration.ofSeconds(285));
            // the monitor measures its age by the wall clock, which idling the looper does not move
            java.lang.reflect.Field started = RtbCacheMonitor.class.getDeclaredField("startedMonitorTimestamp");
            started.setAccessible(true);
            // Moves the start back 285 000 ms so the wall-clock age matches the 285 s the looper
            // has advanced.
            started.setLong(monitor, System.currentTimeMillis() - 285000);
            AppLifecycleHelper.ActivityLifecycleObserver observer = observer(monitor);
            // A pause followed by a resume while the reload is in flight; the exact event list
            // below allows only one onNewRtbRequested.
            observer.onActivityPaused(controller.getRenderingActivity());
            observer.onActivityResumed(controller.getRenderingActivity());
            assertTrue(LoopbackBidder.await(() -> events.contains("onNewAdFullyLoaded 2.0")));
            assertEquals("[onNewRtbRequested, onNewAdFullyLoaded 2.0]", events.toString());
        }
    }

    /** Without a placement the reload is not filled (reason 1): no retry, the ad expires at 5 minutes. */
    @Test
    public void expiresWhenReloadNotFilled() throws Throwable {
        // No placement property is set here, because @After cleared it. Five minutes of idling
        // therefore gives the failed reload at 285 s, then both expiry callbacks.
        new RtbCacheMonitor(controller(), listener()).startMonitor();
        RenlaRixPullTabAdTest.idle(Duration.ofMinutes(5));
        assertEquals("[onNewRtbRequested, onNewAdLoadFailed, onRtbCacheExpired, onAdExpired]", events.toString());
    }

    /** A monitor cancelled before its 200 ms observer registration leaves no observer behind. */
    @Test
    public void cancelledEarlyRegistersNoObserver() throws Throwable {
        RtbCacheMonitor monitor = new RtbCacheMonitor(controller(), listener());
        // Destroyed straight after construction, before the 200 ms delayed registration; the one
        // second of idling runs past that point.
        monitor.destroy();
        RenlaRixPullTabAdTest.idle(Duration.ofSeconds(1));
        assertFalse(AppLifecycleHelper.hasActivityLifecycleObserver(observer(monitor)));
    }

    /**
     * Reads the private field by its exact name, so renaming that field breaks this test and the
     * resume test.
     */
    private static AppLifecycleHelper.ActivityLifecycleObserver observer(RtbCacheMonitor monitor) throws Exception {
        java.lang.reflect.Field observer = RtbCacheMonitor.class.getDeclaredField("activityLifecycleObserver");
        observer.setAccessible(true);
        return (AppLifecycleHelper.ActivityLifecycleObserver) observer.get(monitor);
    }

    private AdController controller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Hands the fresh activity to AppLifecycleHelper before the controller is built; the
        // resume test later passes the controller's rendering activity to the observer.
        AppLifecycleHelper.tryToRefreshFirstActivity(activity);
        return new AdController(activity, "pt", AdController.AdType.PULLTAB, new AdInstanceInfo(this, "pulltab", "pt"),
                320, 50, new ObservableConfig(), new AdController.AdListener() {
            @Override public Set<MfxMediaType> getDefaultMfxMediaTypes() { return Collections.singleton(MfxMediaType.BANNER); }
            @Override public void onAdClicked() { }
            @Override public void onAdClosed() { }
            @Override public void onAdControllerUpdated(AdController adController) { }
            @Override public void onAdError(AdError error) { }
            @Override public void onAdExpired() { }
            @Override public void onAdLoaded() { }
            @Override public void onAdNotFilled(int reason) { }
            @Override public void onAdRendered() { }
            @Override public void onFullscreenChanged(boolean inFullscreen) { }
        });
    }

    private RtbCacheMonitor.Listener listener() {
        return new RtbCacheMonitor.Listener() {
            @Override public void onNewRtbRequested() { events.add("onNewRtbRequested"); }
            @Override public void onNewAdLoadFailed() { events.add("onNewAdLoadFailed"); }
            // Records the winning CPM of the handed-over controller; the "/bid/2" placement yields
            // the float 2, which prints as "2.0".
            @Override public void onNewAdFullyLoaded(AdController ad) { events.add("onNewAdFullyLoaded " + ad.getWinningBidInfo().getCpmPrice()); }
            @Override public void onAdExpired() { events.add("onAdExpired"); }
            @Override public void onRtbCacheExpired() { events.add("onRtbCacheExpired"); }
        };
    }
}
