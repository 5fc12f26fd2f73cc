// Stand-in for the Yahoo Mobile SDK configuration store (not served): values by namespace and key,
// domains a key protects, and a "com.yahoo.ads.configuration.change" event on each change.
package com.yahoo.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.EventBus;

public final class Configuration {
    private static final Map<String, Object> values = new ConcurrentHashMap<>();
    private static final Map<String, String> domainKeys = new ConcurrentHashMap<>();

    public static final class ConfigurationChange {
        public final String namespace;
        public final String name;

        ConfigurationChange(final String namespace, final String name) {
            this.namespace = namespace;
            this.name = name;
        }
    }

    /** Claims the namespace for the key; true when it is free or already held by the same key. */
    public static boolean protectDomain(final String namespace, final String domainKey) {
        domainKeys.putIfAbsent(namespace, domainKey);
        return domainKey.equals(domainKeys.get(namespace));
    }

    /** Sets a value; refused (false) when the namespace is protected by another key. */
    public static boolean set(final Object value, final String namespace, final String key, final String domainKey) {
        final String holder = domainKeys.get(namespace);
        if (holder != null && !holder.equals(domainKey)) {
            return false;
        }
        values.put(namespace + "/" + key, value);
        EventBus.post("com.yahoo.ads.configuration.change", new ConfigurationChange(namespace, key));
        return true;
    }

    public static boolean setBoolean(final boolean value, final String namespace, final String key, final String domainKey) {
        return set(value, namespace, key, domainKey);
    }

    public static boolean setProtectedBoolean(final boolean value, final String namespace, final String key, final String domainKey) {
        return domainKey.equals(domainKeys.get(namespace)) && set(value, namespace, key, domainKey);
    }

    public static <T> T getTyped(final String namespace, final String key, final Class<T> type, final T defaultValue) {
        final Object value = values.get(namespace + "/" + key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public static String getString(final String namespace, final String key, final String defaultValue) {
        return getTyped(namespace, key, String.class, defaultValue);
    }

    public static boolean getBoolean(final String namespace, final String key, final boolean defaultValue) {
        return getTyped(namespace, key, Boolean.class, defaultValue);
    }

    public static int getInt(final String namespace, final String key, final int defaultValue) {
        return getTyped(namespace, key, Integer.class, defaultValue);
    }

    public static Map getMap(final String namespace, final String key, final Map defaultValue) {
        return getTyped(namespace, key, Map.class, defaultValue);
    }
}
