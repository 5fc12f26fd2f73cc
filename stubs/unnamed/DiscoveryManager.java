/*
 * Stand-in for the device-control library's discovery manager: registered (service, provider)
 * pairs; services the providers find become devices (one per address and UUID: several devices
 * may share an address) holding a service of the registered class; listeners are told of devices
 * added, updated and removed, on the main thread.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager implements DeviceDiscoveryListener {
    private static final String TAG = "DiscoveryManager";
    private static DiscoveryManager instance;

    public enum PairingLevel { OFF, ON }

    public static class DiscoveryException extends Exception {
        public DiscoveryException(String message, Throwable cause) { super(message, cause); }
    }

    /** Devices are told apart by their address and UUID. */
    public static final class DeviceKey {
        private final String id;

        /**
         * Connect SDK keys its device map by IP address alone, but this stub joins address and
         * UUID. Two services found at one address with different UUIDs therefore become two
         * devices here instead of one.
         */
        public DeviceKey(ServiceDescription description) { this.id = description.getIpAddress() + " " + description.getUUID(); }

        @Override public boolean equals(Object o) {
            return o instanceof DeviceKey && id.equals(((DeviceKey) o).id);
        }

        @Override public int hashCode() { return id.hashCode(); }
    }

    private final Context context;
    private final List<DeviceDiscoveryProvider> providers = new CopyOnWriteArrayList<>();
    private final Map<String, Class<? extends DeviceService>> serviceClasses = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<DeviceKey, ConnectableDevice> devices = new ConcurrentHashMap<>();
    private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;
    private boolean started;

    private DiscoveryManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance != null) instance.stop();
        instance = new DiscoveryManager(context);
    }

    public static DiscoveryManager getInstance() {
        // Connect SDK throws an Error here when init has not run, but this stub throws
        // IllegalStateException. A catch of Exception or RuntimeException catches it in the stub
        // but not in the library.
        if (instance == null) throw new IllegalStateException("DiscoveryManager.init was not called");
        return instance;
    }

    public Context getContext() { return context; }
    public List<DeviceDiscoveryProvider> getProviders() { return providers; }
    public ConcurrentHashMap<DeviceKey, ConnectableDevice> getAllDevices() { return devices; }
    public PairingLevel getPairingLevel() { return pairingLevel; }
    public void setPairingLevel(PairingLevel pairingLevel) { this.pairingLevel = pairingLevel; }
    public void addListener(DiscoveryListener listener) { listeners.add(listener); }
    public void removeListener(DiscoveryListener listener) { listeners.remove(listener); }

    /**
     * Pairs a service class (with its static discoveryFilter()) with a provider class (built with
     * the context); one provider of each class is shared by its services.
     */
    public void registerDeviceService(Class<? extends DeviceService> serviceClass,
                                      Class<? extends DeviceDiscoveryProvider> providerClass) throws DiscoveryException {
        try {
            DiscoveryFilter filter = (DiscoveryFilter) serviceClass.getMethod("discoveryFilter").invoke(null);
            DeviceDiscoveryProvider provider = null;
            for (DeviceDiscoveryProvider p : providers) if (p.getClass() == providerClass) provider = p;
            if (provider == null) {
                provider = providerClass.getConstructor(Context.class).newInstance(context);
                provider.addListener(this);
                providers.add(provider);
            }
            serviceClasses.put(filter.getServiceId(), serviceClass);
            provider.addDeviceFilter(filter);
            if (started) {
                provider.start();
                provider.resumeDiscovery();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DiscoveryException("Cannot register " + serviceClass.getSimpleName(), e);
        }
    }

    public void unregisterDeviceService(Class<? extends DeviceService> serviceClass,
                                        Class<? extends DeviceDiscoveryProvider> providerClass) {
        try {
            DiscoveryFilter filter = (DiscoveryFilter) serviceClass.getMethod("discoveryFilter").invoke(null);
            serviceClasses.remove(filter.getServiceId());
            for (DeviceDiscoveryProvider p : providers) {
                if (p.getClass() != providerClass) continue;
                p.removeDeviceFilter(filter);
                if (p.isEmpty()) {
                    p.stop();
                    providers.remove(p);
                }
            }
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, e);
        }
    }

    public void start() {
        started = true;
        for (DeviceDiscoveryProvider p : providers) {
            p.start();
            p.resumeDiscovery();
        }
    }

    public void stop() {
        started = false;
        for (DeviceDiscoveryProvider p : providers) p.stop();
    }

    public void onPause() { stop(); }
    public void onResume() { start(); }

    public void refresh() {
        for (DeviceDiscoveryProvider p : providers) p.rescan();
    }

    public void reset(boolean clearDevices) {
        for (DeviceDiscoveryProvider p : providers) p.reset();
        if (clearDevices) devices.clear();
    }

    @Override
    public void onServiceAdded(DeviceDiscoveryProvider provider, ServiceDescription description) {
        Class<? extends DeviceService> serviceClass = serviceClasses.get(description.getServiceID());
        if (serviceClass == null) return;
        DeviceKey key = new DeviceKey(description);
        ConnectableDevice device = devices.get(key);
        boolean isNew = device == null;
        if (isNew) device = new ConnectableDevice(description);
        DeviceService service = device.getServiceByName(description.getServiceID());
        if (service != null) {
            service.setServiceDescription(description);
            return;
        }
        service = DeviceService.getService(serviceClass, description, new ServiceConfig(description.getUUID()));
        if (service == null) return;
        device.addService(service);
        if (isNew) {
            devices.put(key, device);
            notifyListeners(device, 0);
        } else {
            updateDevice(device);
        }
    }

    @Override
    public void onServiceRemoved(DeviceDiscoveryProvider provider, ServiceDescription description, boolean force) {
        ConnectableDevice device = devices.get(new DeviceKey(description));
        DeviceService service = device == null ? null : device.getServiceByName(description.getServiceID());
        if (service != null) service.disconnectFromRemovedService(description, device, force);
    }

    public void updateDevice(ConnectableDevice device) {
        notifyListeners(device, 1);
    }

    public void removeDevice(DeviceKey key) {
        ConnectableDevice device = devices.remove(key);
        if (device != null) notifyListeners(device, 2);
    }

    private void notifyListeners(final ConnectableDevice device, final int event) {
        ResponseHelper.post(() -> {
            for (DiscoveryListener l : new ArrayList<>(listeners)) {
                if (event == 0) l.onDeviceAdded(this, device);
                else if (event == 1) l.onDeviceUpdated(this, device);
                else l.onDeviceRemoved(this, device);
            }
        });
    }
}
