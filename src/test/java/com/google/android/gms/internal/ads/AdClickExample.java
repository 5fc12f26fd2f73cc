/*
 * Prints which callbacks one message reaches when a zzdnw built around a zzdnz owner handles it
 * through zza, first with the system property gma.flag.zziM unset and then with it set to true.
 * The owner's listener and the zzq and zzr methods of its zzc each print a line, so the output
 * shows which ran and in what order.
 */
package com.google.android.gms.internal.ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

// Run: mvn -B -q test -Dtest=AdClickExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class AdClickExample {
    @Test
    public void relayClick() {
        zzdnz owner = new zzdnz(() -> System.out.println("  owner's listener: onAdClicked"), new zzdnz.zzc() {
            @Override
            public void zzq() {
                System.out.println("  click tracking: zzq");
            }

            @Override
            public void zzr() {
                System.out.println("  click tracking: zzr (sccg)");
            }
        });
        zzdnw relay = new zzdnw(owner, null);
        System.out.println("Click message, flag zziM off:");
        relay.zza(null, Collections.singletonMap("sccg", "1"));
        System.setProperty("gma.flag.zziM", "true");
        System.out.println("Click message with sccg, flag zziM on:");
        relay.zza(null, Collections.singletonMap("sccg", "1"));
        System.clearProperty("gma.flag.zziM");
    }
}
