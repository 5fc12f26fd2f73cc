/* Stand-in for the device-control library's discovery provider: a way of finding services. */
package unnamed;

public interface DeviceDiscoveryProvider {
    void start();
    void stop();
    void reset();
    void rescan();
    void addListener(DeviceDiscoveryListener listener);
    void addDeviceFilter(DiscoveryFilter filter);
    boolean removeDeviceFilter(DiscoveryFilter filter);
    boolean isEmpty();
    /** Discovery resumes (the app's receiver providers start advertising here). */
    default void resumeDiscovery() { }
}
