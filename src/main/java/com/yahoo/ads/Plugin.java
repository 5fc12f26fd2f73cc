/*
 * Holds the context, id and name that every plugin is built with, and gives subclasses helpers
 * that register adapters and configuration providers with YASAds under the plugin's id. Identity
 * rests on the id alone: equals and hashCode use only pluginId, so two plugins with the same id
 * but different names or contexts count as equal. validate checks that the three fields are set
 * and logs the first one that is not.
 */
package com.yahoo.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import unnamed.AdAdapter;
import unnamed.ContentFilter;
import unnamed.ContextHandler;
import unnamed.StringUtils;

/**
 * Base class for plugins
 */
public abstract class Plugin {
    private static final Logger LOG = Logger.getInstance(Plugin.class);
    final Context applicationContext;
    final String pluginId;
    final String pluginName;

    /**
     * Stores the values without checking them; null or empty values are caught later by validate.
     */
    protected Plugin(final Context applicationContext,
                     final String pluginId,
                     final String pluginName) {
        this.applicationContext = applicationContext;
        this.pluginId = pluginId;
        this.pluginName = pluginName;
    }

    /**
     * Get the current Android application Context.
     *
     * @return The current Android application Context object
     */
    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Get the Plugin id
     *
     * @return the plugin id
     */
    public String getId() {
        return pluginId;
    }

    /**
     * Get the Plugin name
     *
     * @return the plugin name
     */
    public String getName() {
        return pluginName;
    }

    /**
     * Initialize the Plugin.
     */
    protected abstract void initialize();

    /**
     * Test the enabled status of the plugin
     *
     * @return true if plugin is enabled, otherwise false
     */
    protected abstract boolean isEnabled();

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Plugin)) {
            return false;
        }

        Plugin that = (Plugin) o;

        return pluginId.equals(that.pluginId);
    }

    @Override
    public int hashCode() {
        return pluginId.hashCode();
    }

    /**
     * Checks in the order context, id, name and returns false at the first failure, so only that
     * one is logged; returns true only when the context is non-null and both id and name are
     * non-empty.
     */
    final boolean validate() {
        if (applicationContext == null) {
            LOG.error("applicationContext cannot be null.");
            return false;
        }

        if (StringUtils.isEmpty(pluginId)) {
            LOG.error("id cannot be null or empty.");
            return false;
        }

        if (StringUtils.isEmpty(pluginName)) {
            LOG.error("name cannot be null or empty.");
            return false;
        }

        return true;
    }

    protected void registerAdapter(final Class contentClass,
                                   final Class<? extends AdAdapter> adapterClass,
                                   final ContentFilter filter) {
        // Every adapter registered through this helper is keyed by this plugin's id.
        YASAds.registerAdAdapter(pluginId, contentClass, adapterClass, filter);
    }

    protected void registerConfigurationProvider(final ConfigurationProvider provider) {
        YASAds.registerConfigurationProvider(pluginId, provider);
    }

    /**
     * Delegates to PluginUtils, so the plugin's own fields play no part in the answer.
     */
    protected boolean canHandle(final String contextId,
                                final ContextHandler yasAds) {
        return PluginUtils.canHandle(contextId, yasAds);
    }

    @Override
    @NonNull
    public String toString() {
        return "Plugin{"
            + "id='" + pluginId
            + "', name='" + pluginName
            + "', applicationContext ='" + applicationContext
            + "'}";
    }
}
