// Stand-in for the Yahoo Mobile SDK component registry (not served): factories by name.
package unnamed;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ProviderRegistry {
    private static final Map<String, Factory> factories = new ConcurrentHashMap<>();

    public interface Factory {
        Provider newInstance(Context context, JSONObject config, Object[] args);
    }

    public static void register(final String name, final Factory factory) {
        factories.put(name, factory);
    }

    public static Provider create(final String name, final Context context, final JSONObject config, final Object[] args) {
        final Factory factory = factories.get(name);
        return factory == null ? null : factory.newInstance(context, config, args);
    }
}
