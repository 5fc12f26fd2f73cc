// Stand-in for the Yahoo Mobile SDK configuration loader (not served). The files name no
// configuration server, so values come only from Configuration.set (the app or a test).
package com.yahoo.ads;

import android.content.Context;

final class ConfigurationLoader {
    static void load(final Context context) {
        Logger.getInstance(ConfigurationLoader.class).debug("No configuration server; keeping the values set locally.");
    }
}
