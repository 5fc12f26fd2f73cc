// Stand-in for the Yahoo Mobile SDK event receiver (not served).
package unnamed;

public abstract class ConfigurationChangeListener {
    protected abstract void onEvent(String name, Object data);
}
