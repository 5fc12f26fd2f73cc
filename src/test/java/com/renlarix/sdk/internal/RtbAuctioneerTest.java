/*
 * Runs RtbAuctioneer against the local bidder and checks the winning bid, the failure reason and
 * what the bidder received. auction clears winner and reason and builds a 320x50 pull-tab
 * controller on a fresh activity with no listener. It then starts the auction and waits until the
 * completion callback sets reason, where -1 marks an auction that has not finished.
 */
package com.renlarix.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renlarix.sdk.AdController;
import com.renlarix.sdk.AdInstanceInfo;
import com.renlarix.sdk.LoopbackBidder;
import com.renlarix.sdk.config.ObservableConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtbAuctioneerTest {
    private RtbResponse.RtbBid winner;
    private int reason = -1;

    /** One gzip JSON OpenRTB request per endpoint; the highest bid wins, an empty reply is no bid. */
    @Test
    public void highestBidWins() throws Throwable {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            // Three endpoints bidding 1.25, 3.5 and nothing, with tag ids 11, 12 and 13.
            JSONObject config = bidder.placement("/bid/1.25", "11", "/bid/3.5", "12", "/bid/0", "13");
            // The first endpoint's tagid is given as a number instead of a string; the request
            // count of 3 below shows it is still bid on.
            config.getJSONObject("openrtb").getJSONArray("endpoints").getJSONObject(0).put("tagid", 11);
            auction(new RtbPlacement("p", config));
            assertEquals(3.5f, winner.getPrice(), 0.001);
            assertEquals("12", winner.getEndpoint().getTagId());
            // The callback reports reason 1 even though a winner exists, because one endpoint
            // replied empty.
            assertEquals(1, reason);
            assertEquals(3, bidder.requests.size());
            // The bidder recorded the first request's encoding and content type together in this
            // one string.
            assertEquals("[gzip application/json; charset=utf-8]", bidder.contentEncodings.subList(0, 1).toString());
            JSONObject imp = bidder.requests.get(0).getJSONArray("imp").getJSONObject(0);
            assertEquals(320, imp.getJSONObject("banner").getJSONArray("format").getJSONObject(0).getInt("w"));
            // OpenRTB's instl flag is 1 for this pull-tab controller, and the banner format
            // carries the controller's 320 width.
            assertEquals(1, imp.getInt("instl"));
        }
    }

    /** No bid: only empty replies give reason 1, a failed request reason 2, a placement without endpoints completes at once. */
    @Test
    public void noBidReasons() throws Throwable {
        try (LoopbackBidder bidder = new LoopbackBidder()) {
            auction(new RtbPlacement("p", bidder.placement("/bid/0", "1")));
            assertNull(winner);
            assertEquals(1, reason);
            // One empty reply plus one failing request gives reason 2, not 1.
            auction(new RtbPlacement("p", bidder.placement("/bid/0", "1", "/fail", "2")));
            assertEquals(2, reason);
            // No endpoints at all: the auction completes at once with no winner and reason 1.
            auction(new RtbPlacement("p", bidder.placement()));
            assertEquals(1, reason);
            // A placement built from a name alone behaves like one without endpoints.
            auction(new RtbPlacement("p", "name only"));
            assertNull(winner);
            assertEquals(1, reason);
        }
    }

    private void auction(RtbPlacement placement) throws Throwable {
        winner = null;
        reason = -1;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdController controller = new AdController(activity, "p", AdController.AdType.PULLTAB,
                new AdInstanceInfo(this, "pulltab", "p"), 320, 50, new ObservableConfig(), null);
        new RtbAuctioneer(placement, controller, false, (auctioneer, bid, failureReason) -> {
            winner = bid;
            reason = failureReason;
        }).startAuction();
        // A reason of -1 means the callback has not run yet; any reason it reports ends the wait.
        assertTrue(LoopbackBidder.await(() -> reason != -1));
    }
}
