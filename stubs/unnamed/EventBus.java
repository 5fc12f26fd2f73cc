// Stand-in for the Yahoo Mobile SDK event bus (not served): topics to listeners, delivered on the posting thread.
package unnamed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventBus {
    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static void subscribe(final ConfigurationChangeListener listener, final String topic) {
        listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void post(final String topic, final Object data) {
        final List<ConfigurationChangeListener> subscribed = listeners.get(topic);
        if (subscribed != null) {
            for (ConfigurationChangeListener listener : subscribed) {
                listener.onEvent(topic, data);
            }
        }
    }
}
