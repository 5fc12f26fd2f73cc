package com.renlarix.sdk.config;

import java.util.EnumMap;
import java.util.Map;

/** Stand-in for the ad SDK's ObservableConfig: an ad's settings by key. */
public class ObservableConfig {
    private final Map<ObservableConfigKey, Object> values = new EnumMap<>(ObservableConfigKey.class);

    public void setValue(ObservableConfigKey key, Object value) {
        values.put(key, value);
    }

    public Object getValue(ObservableConfigKey key) {
        return values.get(key);
    }

    public boolean hasValue(ObservableConfigKey key) {
        return values.containsKey(key);
    }

    public boolean getBooleanValue(ObservableConfigKey key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public long getLongValue(ObservableConfigKey key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }
}
