// Stand-in for the Yahoo Mobile SDK privacy flags (not served): opted out when COPPA or CCPA applies.
package com.yahoo.ads;

final class PrivacyFlags {
    static boolean isOptedOut() {
        return Configuration.getBoolean("com.yahoo.ads.core", "coppaApplies", false)
                || Configuration.getBoolean("com.yahoo.ads.core", "ccpaApplies", false);
    }
}
