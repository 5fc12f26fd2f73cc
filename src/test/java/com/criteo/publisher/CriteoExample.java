/*
 * Prints, rather than asserts, how a bid and the SDK's JSON adapters behave, so it fails only on
 * an exception. A banner bid built on the real clock is handed to a listener that prints its
 * price, its unit and its answer to the same question asked twice. Then the Moshi instance from
 * CriteoMoshi writes a remote log body with one warning record and reads it back. Last, it shows a
 * user read from JSON that holds only an empty ext map, and the same user written again.
 */
package com.criteo.publisher;

import com.criteo.publisher.logging.RemoteLogRecords;
import com.criteo.publisher.logging.RemoteLogRecords.RemoteLogContext;
import com.criteo.publisher.logging.RemoteLogRecords.RemoteLogLevel;
import com.criteo.publisher.logging.RemoteLogRecords.RemoteLogRecord;
import com.criteo.publisher.model.CdbResponseSlot;
import com.criteo.publisher.model.User;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import unnamed.AdUnitInfo;

// Run: mvn -B -q test -Dtest=CriteoExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class CriteoExample {
    @Test
    public void bidAndJson() throws Exception {
        Bid bid = new Bid(AdUnitInfo.BANNER, System::currentTimeMillis,
                new CdbResponseSlot(0.42, "https://ad.test/banner", null, 60, System.currentTimeMillis()));
        // Both calls sit in one string, so the output shows whether the second call gets the same
        // answer as the first.
        BidResponseListener listener = b -> System.out.println("Bid of " + b.getPrice() + " for " + b.g()
                + ": display URL " + b.e(AdUnitInfo.BANNER) + ", asked again: " + b.e(AdUnitInfo.BANNER));
        listener.onResponse(bid);

        Moshi moshi = CriteoMoshi.create();
        JsonAdapter<RemoteLogRecords> records = moshi.adapter(RemoteLogRecords.class);
        // The context leaves three fields null, so the printed body shows how such fields are
        // written.
        String json = records.toJson(new RemoteLogRecords(
                new RemoteLogContext("6.0.0", "com.air.caster", null, "session-1", 0, null, null, "android"),
                Collections.singletonList(new RemoteLogRecord(RemoteLogLevel.WARNING, Collections.singletonList("slow bid")))));
        System.out.println("Remote log body: " + json);
        System.out.println("Read back: " + records.fromJson(json));
        JsonAdapter<User> users = moshi.adapter(User.class);
        System.out.println("User {\"ext\":{}} reads as " + users.fromJson("{\"ext\":{}}") + " and writes as "
                + users.toJson(users.fromJson("{\"ext\":{}}")));
    }
}
