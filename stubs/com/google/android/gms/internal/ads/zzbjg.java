// Stand-in for the GMA flag list: zziM, off unless the system property "gma.flag.zziM" is "true".
package com.google.android.gms.internal.ads;

public final class zzbjg {
    public static final zzbjg zziM = new zzbjg("zziM");

    public final String name;

    private zzbjg(String name) {
        this.name = name;
    }
}
