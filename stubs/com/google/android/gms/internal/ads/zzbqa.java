// Stand-in for the GMA handler of a message from the ad's web view: zza(owner, message parameters).
package com.google.android.gms.internal.ads;

import java.util.Map;

interface zzbqa {
    void zza(Object obj, Map map);
}
