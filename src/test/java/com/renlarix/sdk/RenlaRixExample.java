/*
 * Runs the whole pull-tab flow against the local bidder and prints each step instead of asserting
 * anything. The placement setting is written as a system property before the ad is built. The ad
 * then loads through the auction, is shown, is tapped open and is closed. The example borrows the
 * idle, touch and floatingContainer helpers from RenlaRixPullTabAdTest. Robolectric keeps the main
 * looper paused, so animations move only inside those idle calls, and every listener callback just
 * prints its name.
 */
package com.renlarix.sdk;

import android.app.Activity;

import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.mraid.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * README example (not a test of its own: run with -Dtest=RenlaRixExample): starts the loopback
 * bidder, points the setting "renlarix.placements" at it (two endpoints bidding 0.8 and 2.4), loads
 * a pull-tab ad through the auction, shows it, taps the tab open and closes it, printing each step.
 */
@RunWith(RobolectricTestRunner.class)
public class RenlaRixExample {
    @Test
    public void pullTabThroughAuction() throws Exception {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            // Two endpoints with tag ids 101 and 102; the path sets the bid price, so the auction
            // should pick 2.4 from the second.
            JSONObject placement = bidder.placement("/bid/0.8", "101", "/bid/2.4", "102");
            // The setting has to be in place before loadAd reads it; the finally block clears it
            // so no later test in the same JVM sees this placement.
            System.setProperty("renlarix.placements", new JSONObject().put("demo", placement).toString());
            System.out.println("Bidder on " + bidder.url("/") + ", placement: " + placement);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RenlaRixPullTabAd ad = new RenlaRixPullTabAd(activity, "demo");
            ad.setListener(new RenlaRixPullTabAd.Listener() {
                @Override public void onAdClosed() { System.out.println("Listener: onAdClosed"); }
                @Override public void onAdPulled() { System.out.println("Listener: onAdPulled"); }
                @Override public void onAdLoaded() { System.out.println("Listener: onAdLoaded"); }
                @Override public void onAdNotFilled() { System.out.println("Listener: onAdNotFilled"); }
                @Override public void onAdRendered() { System.out.println("Listener: onAdRendered"); }
                @Override public void onAdClicked() { System.out.println("Listener: onAdClicked"); }
                @Override public void onAdExpired() { System.out.println("Listener: onAdExpired"); }
                @Override public void onAdError(AdError adError) { System.out.println("Listener: onAdError " + adError); }
            });
            System.out.println("loadAd()");
            ad.loadAd();
            // The auction reply arrives from the loopback server rather than through the looper,
            // so the example waits on isLoaded instead of idling.
            LoopbackBidder.await(ad::isLoaded);
            System.out.println("Bid requests received by the bidder: " + bidder.requests.size());
            System.out.println("Winning bid: " + ad.getWinningBidInfo().getCpmPrice() + " " + ad.getWinningBidInfo().getCurrency());
            System.out.println("showAd()");
            ad.showAd();
            // The show animation runs on the paused looper, so 300 ms of looper time passes before
            // the tab is looked up and its position read.
            RenlaRixPullTabAdTest.idle(Duration.ofMillis(300));
            FloatingContainer tab = RenlaRixPullTabAdTest.floatingContainer(activity);
            System.out.println("Pull tab at x=" + tab.getX() + " (width " + tab.getLayoutParams().width + "): tap it");
            // Down and up at the same raw x of 5 make a tap rather than a drag, which opens the
            // tab.
            RenlaRixPullTabAdTest.touch(tab, android.view.MotionEvent.ACTION_DOWN, 5);
            RenlaRixPullTabAdTest.touch(tab, android.view.MotionEvent.ACTION_UP, 5);
            RenlaRixPullTabAdTest.idle(Duration.ofSeconds(1));
            System.out.println("Revealed at x=" + tab.getX() + ": press its close button");
            // Closing starts an animation, and the tab leaves its parent only once the following
            // idle has run it.
            tab.findViewById(R.id.closeBtn).performClick();
            RenlaRixPullTabAdTest.idle(Duration.ofSeconds(1));
            System.out.println("Tab removed from the screen: " + (tab.getParent() == null));
        } finally {
            System.clearProperty("renlarix.placements");
        }
    }
}
