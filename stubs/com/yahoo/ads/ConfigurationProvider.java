// Stand-in for the Yahoo Mobile SDK configuration provider type (not served).
package com.yahoo.ads;

import unnamed.AdError;

public interface ConfigurationProvider {
    String getId();

    /** Refreshes this provider's configuration and tells the listener how it went. */
    void update(ConfigurationProviderListener listener);

    interface ConfigurationProviderListener {
        void onConfigurationUpdate(ConfigurationProvider provider, AdError error);
    }
}
