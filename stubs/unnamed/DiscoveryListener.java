/* Stand-in for the device-control library's discovery listener (devices found, changed, gone). */
package unnamed;

public interface DiscoveryListener {
    void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device);
    void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device);
    void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device);
}
