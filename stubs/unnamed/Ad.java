// Stand-in for the Yahoo Mobile SDK ad session (not served): a key-value store plus the chosen adapter.
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Ad {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private volatile AdAdapter adAdapter;

    public <T> T get(final String key, final Class<T> type, final T defaultValue) {
        final Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public void put(final String key, final Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setAdAdapter(final AdAdapter adAdapter) {
        this.adAdapter = adAdapter;
    }

    public AdAdapter getAdAdapter() {
        return adAdapter;
    }
}
