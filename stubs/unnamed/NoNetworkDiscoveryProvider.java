/*
 * Stand-in base of the device-control library's discovery providers whose networks are not rebuilt
 * here: it keeps its filters and searches nothing, so it finds nothing.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NoNetworkDiscoveryProvider implements DeviceDiscoveryProvider {
    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();

    @Override public void start() { }
    @Override public void stop() { }
    @Override public void reset() { }
    @Override public void rescan() { }
    @Override public void addListener(DeviceDiscoveryListener listener) { }
    @Override public void addDeviceFilter(DiscoveryFilter filter) { filters.add(filter); }
    @Override public boolean removeDeviceFilter(DiscoveryFilter filter) { return filters.remove(filter); }
    @Override public boolean isEmpty() { return filters.isEmpty(); }
}
