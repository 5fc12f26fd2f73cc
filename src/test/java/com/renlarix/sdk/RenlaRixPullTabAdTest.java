/*
 * Exercises the pull-tab ad against the local bidder: loading from a placement given as a system
 * property, the resting position, tap and drag reveals, clicks, closing, cache expiry and load
 * errors. Every listener callback is recorded by name in events, and ordering checks compare that
 * list's string form. Robolectric keeps the main looper paused, so animations and timers run only
 * inside idle. The static helpers floatingContainer, touch and idle are shared with
 * RenlaRixExample. The @After step clears the placement property and turns expired-ad reloading
 * back on, so no test leaks its settings into the next.
 */
package com.renlarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.mraid.MraidAdRendererContainer;
import com.renlarix.sdk.mraid.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RenlaRixPullTabAdTest {
    /**
     * A copy-on-write list, because loads complete away from the test thread while assertions read
     * it; toString gives forms such as "[onAdLoaded, onAdRendered]".
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void clearSettings() {
        System.clearProperty("renlarix.placements");
        // The expiry test turns reloading off; setting it back to true here means the other tests
        // do not inherit that.
        RenlaRixSettings.setExpiredAdReloading(true);
    }

    /** Load from the loopback bidder, show, tap to reveal (pulled), click the ad, close: the close animation ends in onAdClosed. */
    @Test
    public void loadShowTapRevealAndClose() throws Exception {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RenlaRixPullTabAd ad = loadAd(bidder, activity, "/bid/1.5");
            // The placement path "/bid/1.5" makes the single bid 1.5, so the winning CPM must
            // match within 0.001.
            assertEquals(1.5f, ad.getWinningBidInfo().getCpmPrice(), 0.001);

            ad.showAd();
            idle(Duration.ofMillis(300));
            FloatingContainer tab = floatingContainer(activity);
            assertEquals("[onAdLoaded, onAdRendered]", events.toString());
            // With tab width w, the resting x is -9w/10. For w = 100 that gives x = -90, so 10 px
            // stay visible at the left edge; the tolerance of 1 absorbs integer rounding.
            assertEquals(-tab.getLayoutParams().width * 9 / 10, tab.getX(), 1); // 10 % shown at the left edge

            touch(tab, MotionEvent.ACTION_DOWN, 5);
            touch(tab, MotionEvent.ACTION_UP, 5);
            idle(Duration.ofMillis(1000));
            // After a second of animation the revealed tab sits flush at x = 0.
            assertEquals(0, tab.getX(), 1);
            assertTrue(events.contains("onAdPulled"));
            ((MraidAdRendererContainer) tab.findViewById(R.id.closeBtn).getParent()).getWebView().performClick();
            assertTrue(events.contains("onAdClicked"));

            // Pressing the close button starts the close animation; the second of idling lets it
            // finish.
            tab.findViewById(R.id.closeBtn).performClick();
            idle(Duration.ofMillis(1000));
            assertTrue(events.contains("onAdClosed"));
            // When closing completes, the tab is detached from the content view and the ad no
            // longer counts as loaded, so showing again would need a new loadAd.
            assertNull(tab.getParent());
            assertFalse(ad.isLoaded());
        }
    }

    /** Dragging the tab past the reveal threshold reveals it. */
    @Test
    public void dragPastThresholdReveals() throws Exception {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RenlaRixPullTabAd ad = loadAd(bidder, activity, "/bid/2");
            ad.showAd();
            idle(Duration.ofMillis(300));
            FloatingContainer tab = floatingContainer(activity);
            // The parent's screen position is needed because the drag target below is computed
            // from its left edge.
            int[] parent = new int[2];
            ((View) tab.getParent()).getLocationOnScreen(parent);
            touch(tab, MotionEvent.ACTION_DOWN, 0);
            // Moves to a fifth of the tab width left of the parent's edge: with the parent at 0
            // and width 100, raw x is -20. The test expects onAdPulled straight from this move,
            // without idling.
            touch(tab, MotionEvent.ACTION_MOVE, parent[0] - tab.getLayoutParams().width / 5f);
            assertTrue(events.contains("onAdPulled"));
        }
    }

    /** The cache expires after 5 minutes: with reloading off, the app hears onAdExpired and can load again. */
    @Test
    public void expiresAfterFiveMinutesAndNotFilledOnEmptyReply() throws Exception {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            // With reloading off nothing replaces the cached ad, so the app is told onAdExpired
            // when the five minutes run out.
            RenlaRixSettings.setExpiredAdReloading(false);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RenlaRixPullTabAd ad = loadAd(bidder, activity, "/bid/1");
            idle(Duration.ofMinutes(5));
            // No onAdRendered appears because this ad was never shown.
            assertEquals("[onAdLoaded, onAdExpired]", events.toString());
            assertFalse(ad.isLoaded());

            // Points the same placement name at a zero bid; the second loadAd reads the new
            // setting, and the empty reply ends in onAdNotFilled.
            System.setProperty("renlarix.placements", new JSONObject().put("pt", bidder.placement("/bid/0", "7")).toString());
            ad.loadAd();
            assertTrue(LoopbackBidder.await(() -> events.contains("onAdNotFilled")));
        }
    }

    /** A malformed placement config fails the load: the app hears AD_LOAD_ERROR (StabilityHelper); without a controller nothing is loaded or loading. */
    @Test
    public void loadErrorsAndMissingController() throws Exception {
        System.setProperty("renlarix.placements", "not json");
        RenlaRixPullTabAd ad = new RenlaRixPullTabAd(Robolectric.buildActivity(Activity.class).setup().get(), "pt");
        ad.setListener(recorder());
        ad.loadAd();
        // The error arrives through the main looper; idling for zero runs the pending task without
        // moving the clock.
        idle(Duration.ZERO);
        assertEquals("[onAdError AD_LOAD_ERROR]", events.toString());

        // Built on an activity that never went through setup(), and with the three-argument
        // constructor.
        RenlaRixPullTabAd uninitialised = new RenlaRixPullTabAd(Robolectric.buildActivity(Activity.class).get(), "pt", true);
        assertFalse(uninitialised.isLoaded());
        assertFalse(uninitialised.isLoading());
    }

    /**
     * Writes a single-endpoint placement named "pt" with tag id 7, builds the ad with the recorder
     * and waits until it is loaded. Idling for zero then delivers whatever the load posted to the
     * main looper before the caller inspects events.
     */
    private RenlaRixPullTabAd loadAd(LoopbackBidder bidder, Activity activity, String path) throws Exception {
        System.setProperty("renlarix.placements", new JSONObject().put("pt", bidder.placement(path, "7")).toString());
        RenlaRixPullTabAd ad = new RenlaRixPullTabAd(activity, "pt");
        ad.setListener(recorder());
        ad.loadAd();
        assertTrue(LoopbackBidder.await(ad::isLoaded));
        idle(Duration.ZERO);
        return ad;
    }

    private RenlaRixPullTabAd.Listener recorder() {
        return new RenlaRixPullTabAd.Listener() {
            @Override public void onAdClosed() { events.add("onAdClosed"); }
            @Override public void onAdPulled() { events.add("onAdPulled"); }
            @Override public void onAdLoaded() { events.add("onAdLoaded"); }
            @Override public void onAdNotFilled() { events.add("onAdNotFilled"); }
            @Override public void onAdRendered() { events.add("onAdRendered"); }
            @Override public void onAdClicked() { events.add("onAdClicked"); }
            @Override public void onAdExpired() { events.add("onAdExpired"); }
            @Override public void onAdError(AdError adError) { events.add("onAdError " + adError); }
        };
    }

    /**
     * Takes the last child of the content view, where the shown tab is expected to be; the cast
     * fails if any other view was added after it.
     */
    static FloatingContainer floatingContainer(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FloatingContainer) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Builds a one-off event with the given coordinate as x, a fixed y of 10 and no meta state,
     * dispatches it straight to the view, then recycles it back to the pool.
     */
    static void touch(View view, int action, float rawX) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Advances the main looper's clock by the duration and runs every task that falls due within
     * it.
     */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
