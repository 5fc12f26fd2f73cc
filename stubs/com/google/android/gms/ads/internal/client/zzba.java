// Stand-in for the GMA flag reader: zzc() the reader, zzb(flag) the flag's value from the system
// property "gma.flag.<name>".
package com.google.android.gms.ads.internal.client;

import com.google.android.gms.internal.ads.zzbjg;

public final class zzba {
    private static final zzba INSTANCE = new zzba();

    public static zzba zzc() {
        return INSTANCE;
    }

    public Object zzb(zzbjg flag) {
        return Boolean.getBoolean("gma.flag." + flag.name);
    }
}
