/*
 * Forwards a callback to the owner as onAdClicked, then, when the zziM flag is on, calls zzq and,
 * if the "sccg" entry is non-empty, zzr.
 */
package com.google.android.gms.internal.ads;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

final class zzdnw implements zzbqa {
    /**
     * Weak, so this handler does not keep the owner alive; once it is collected, callbacks do
     * nothing.
     */
    private final WeakReference zza;

    zzdnw(zzdnz owner, zzdnv unusedMarker) {
        this.zza = new WeakReference(owner);
    }

    @Override
    public final void zza(Object obj, Map map) {
        zzdnz owner = (zzdnz) this.zza.get();
        if (owner == null) {
            return;
        }
        zzdnz.zzb(owner).onAdClicked();
        if (((Boolean) com.google.android.gms.ads.internal.client.zzba.zzc().zzb(zzbjg.zziM)).booleanValue()) {
            zzdnz.zzd(owner).zzq();
            // A missing or empty "sccg" value skips zzr.
            if (TextUtils.isEmpty((CharSequence) map.get("sccg"))) {
                return;
            }
            zzdnz.zzd(owner).zzr();
        }
    }
}
