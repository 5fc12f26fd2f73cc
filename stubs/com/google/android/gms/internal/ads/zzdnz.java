// Stand-in for the GMA ad owner that zzdnw relays clicks to: zzb its click listener, zzd its
// click-tracking part (zzq, and zzr for a click with "sccg").
package com.google.android.gms.internal.ads;

final class zzdnz {
    interface zza {
        void onAdClicked();
    }

    interface zzc {
        void zzq();

        void zzr();
    }

    private final zza listener;
    private final zzc tracker;

    zzdnz(zza listener, zzc tracker) {
        this.listener = listener;
        this.tracker = tracker;
    }

    static zza zzb(zzdnz owner) {
        return owner.listener;
    }

    static zzc zzd(zzdnz owner) {
        return owner.tracker;
    }
}
