// Stand-in for the Yahoo Mobile SDK configuration provider registration (not served).
package com.yahoo.ads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ConfigurationProviderEntry {
    final String pluginId;
    final AdEvent provider;
    private final List<AdEvent.ConfigurationProviderListener> listeners = new CopyOnWriteArrayList<>();

    ConfigurationProviderEntry(final String pluginId, final AdEvent provider) {
        this.pluginId = pluginId;
        this.provider = provider;
    }

    void addListener(final AdEvent.ConfigurationProviderListener listener) {
        listeners.add(listener);
    }

    void update() {
        provider.update((adEvent, error) -> {
            for (AdEvent.ConfigurationProviderListener listener : listeners) {
                listener.onConfigurationUpdate(adEvent, error);
            }
        });
    }
}
