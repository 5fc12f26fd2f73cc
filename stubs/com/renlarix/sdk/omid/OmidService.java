package com.renlarix.sdk.omid;

import com.iab.omid.library.mobilefuse.adsession.Partner;
import com.renlarix.sdk.RenlaRix;

/** Stand-in for the ad SDK's OmidService: the SDK's Open Measurement partner. */
public class OmidService {
    public static Partner getOmidPartner() {
        return Partner.createPartner("Renlarix", RenlaRix.getSdkVersion());
    }
}
