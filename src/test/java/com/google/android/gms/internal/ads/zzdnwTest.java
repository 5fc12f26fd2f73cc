/*
 * Asserts the calls that AdClickExample prints: relay empties the shared calls buffer, hands one
 * message to a new zzdnw around the owner, and returns the recorded names in order. The
 * gma.flag.zziM property is process-wide, so it is cleared after each test.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class zzdnwTest {
    private final StringBuilder calls = new StringBuilder();
    private final zzdnz owner = new zzdnz(() -> calls.append("click "), new zzdnz.zzc() {
        @Override
        public void zzq() {
            calls.append("zzq ");
        }

        @Override
        public void zzr() {
            calls.append("zzr ");
        }
    });

    private String relay(Map<String, String> message) {
        calls.setLength(0);
        new zzdnw(owner, null).zza(null, message);
        return calls.toString().trim();
    }

    @After
    public void flagOff() {
        System.clearProperty("gma.flag.zziM");
    }

    @Test
    public void clickReachesOwnersListener() {
        assertEquals("click", relay(Collections.singletonMap("sccg", "1")));
    }

    @Test
    public void flagAddsTrackingAndSccgItsSecondCall() {
        System.setProperty("gma.flag.zziM", "true");
        assertEquals("click zzq", relay(Collections.emptyMap()));
        assertEquals("click zzq", relay(Collections.singletonMap("sccg", "")));
        // With the flag on, zzq follows every click, and zzr comes only when sccg is "1", not when
        // it is missing or empty.
        assertEquals("click zzq zzr", relay(Collections.singletonMap("sccg", "1")));
    }
}
