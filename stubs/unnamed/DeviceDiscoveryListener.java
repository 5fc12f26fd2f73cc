/* Stand-in for the device-control library's discovery provider listener (services found and gone). */
package unnamed;

public interface DeviceDiscoveryListener {
    void onServiceAdded(DeviceDiscoveryProvider provider, ServiceDescription description);
    void onServiceRemoved(DeviceDiscoveryProvider provider, ServiceDescription description, boolean force);
}
