/*
 * Checks Bid's take-once and expiry rules with a clock the test moves by hand. bid() builds a
 * banner bid priced 1.25, downloaded at 1 000 000 ms with a 60 s lifetime, and reads now through a
 * supplier, so each test can shift the time. The tests expect a bid to give its content only once
 * and only for its own unit, and nothing after expiry, while the price stays readable.
 */
package com.criteo.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.criteo.publisher.model.CdbResponseSlot;
import com.criteo.publisher.model.nativeads.NativeAssets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AdUnitInfo;

@RunWith(RobolectricTestRunner.class)
public class BidTest {
    private long now = 1_000_000L;
    private final NativeAssets assets = new NativeAssets();

    // Downloaded at 1 000 000 ms, lives 60 s
    private Bid bid() {
        return new Bid(AdUnitInfo.BANNER, () -> now, new CdbResponseSlot(1.25, "https://ad.test/1", assets, 60, 1_000_000L));
    }

    @Test
    public void displayUrlIsGivenOnceAndOnlyForItsUnit() {
        Bid bid = bid();
        assertNull(bid.e(AdUnitInfo.NATIVE));
        assertEquals("https://ad.test/1", bid.e(AdUnitInfo.BANNER));
        assertNull(bid.e(AdUnitInfo.BANNER));
        assertNull(bid.c());
        assertNull(bid.f());
        assertEquals(1.25, bid.getPrice(), 0);
        assertSame(AdUnitInfo.BANNER, bid.g());
    }

    @Test
    public void slotOrAssetsAreTakenOnceAndNotAfterExpiry() {
        Bid bid = bid();
        assertSame(assets, bid.c());
        assertNull(bid.f());
        bid = bid();
        // Now is 1 059 999, 1 ms short of 60 s after download, so the slot is still given.
        now += 59_999;
        CdbResponseSlot slot = bid.f();
        assertEquals("https://ad.test/1", slot.h());
        bid = bid();
        // Now is 1 060 000, exactly 60 s after download, so the new bid counts as expired.
        now += 1;
        assertNull(bid.e(AdUnitInfo.BANNER));
        assertNull(bid.f());
        assertEquals(1.25, bid.getPrice(), 0);
    }
}
