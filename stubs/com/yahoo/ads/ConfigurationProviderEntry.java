// Stand-in for the Yahoo Mobile SDK configuration provider registration (not served).
package com.yahoo.ads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ConfigurationProviderEntry {
    final String pluginId;
    final ConfigurationProvider provider;
    private final List<ConfigurationProvider.ConfigurationProviderListener> listeners = new CopyOnWriteArrayList<>();

    ConfigurationProviderEntry(final String pluginId, final ConfigurationProvider provider) {
        this.pluginId = pluginId;
        this.provider = provider;
    }

    void addListener(final ConfigurationProvider.ConfigurationProviderListener listener) {
        listeners.add(listener);
    }

    void update() {
        provider.update((updatedProvider, error) -> {
            for (ConfigurationProvider.ConfigurationProviderListener listener : listeners) {
                listener.onConfigurationUpdate(updatedProvider, error);
            }
        });
    }
}
