/* Stand-in for the device-control library's check whether a provider is still used by discovery. */
package unnamed;

public final class DiscoveryController {
    private static final DiscoveryController INSTANCE = new DiscoveryController();

    public static DiscoveryController get() { return INSTANCE; }

    public boolean isInUse(DeviceDiscoveryProvider provider) {
        return DiscoveryManager.getInstance().getProviders().contains(provider);
    }
}
