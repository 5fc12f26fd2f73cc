/*
 * Stand-in for the device-control library's device: the services found at one address under one
 * UUID, their capabilities, and the listeners told of what the services report.
 */
package unnamed;

import com.connectsdk.service.DeviceService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice implements DeviceService.DeviceServiceListener {
    private final ServiceDescription description;
    private final List<DeviceService> services = new CopyOnWriteArrayList<>();
    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectableDevice(ServiceDescription description) {
        this.description = description;
    }

    public String getId() { return description.getUUID(); }
    public String getUuid() { return description.getUUID(); }
    public String getIpAddress() { return description.getIpAddress(); }
    public String getFriendlyName() { return description.getFriendlyName(); }
    public String getModelName() { return description.getModelName(); }
    public String getModelNumber() { return description.getModelNumber(); }
    public String getManufacturer() { return description.getManufacturer(); }
    public String getModelDescription() { return description.getModelDescription(); }

    /** The live list: removals show in it at once. */
    public List<DeviceService> getServices() { return services; }

    /**
     * Listeners hear nothing about the new service's capabilities; they hear only about those lost
     * when a same-named service is replaced. Connect SDK's ConnectableDevice.addService reports
     * the new service's missing capabilities as added.
     */
    public void addService(DeviceService service) {
        removeServiceByName(service.getServiceName());
        services.add(service);
        service.setListener(this);
    }

    public DeviceService getServiceByName(String name) {
        for (DeviceService service : services) {
            if (service.getServiceName().equals(name)) return service;
        }
        return null;
    }

    public DeviceService getServiceWithUUID(String uuid) {
        for (DeviceService service : services) {
            ServiceDescription sd = service.getServiceDescription();
            if (sd != null && uuid != null && uuid.equals(sd.getUUID())) return service;
        }
        return null;
    }

    public void removeServiceByName(String name) {
        DeviceService service = getServiceByName(name);
        if (service == null) return;
        services.remove(service);
        onCapabilityUpdated(new ArrayList<>(), getMissingCapabilities(service.getCapabilities(), getCapabilities()));
    }

    public List<String> getCapabilities() {
        List<String> all = new ArrayList<>();
        for (DeviceService service : services) {
            for (String cap : service.getCapabilities()) if (!all.contains(cap)) all.add(cap);
        }
        return all;
    }

    /** The entries of `capabilities` that `present` lacks. */
    public List<String> getMissingCapabilities(List<String> capabilities, List<String> present) {
        List<String> missing = new ArrayList<>();
        for (String cap : capabilities) if (!present.contains(cap)) missing.add(cap);
        return missing;
    }

    /** Tells the listeners that these capabilities are (again) offered. */
    public void addCapabilities(List<String> capabilities) {
        if (!capabilities.isEmpty()) onCapabilityUpdated(capabilities, new ArrayList<>());
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : services) if (service.hasCapability(capability)) return true;
        return false;
    }

    public boolean hasAnyCapability(String... capabilities) {
        for (DeviceService service : services) if (service.hasAnyCapability(capabilities)) return true;
        return false;
    }

    /** The service offering the capability with the highest priority, or null. */
    public <T extends Capability> T getCapability(Class<T> type) {
        DeviceService best = null;
        Capability.Priority bestPriority = Capability.Priority.NOT_SUPPORTED;
        for (DeviceService service : services) {
            if (service.getAPI(type) == null) continue;
            Capability.Priority priority = service.getCapabilitySupport(type);
            if (best == null || priority.compareTo(bestPriority) > 0) {
                best = service;
                bestPriority = priority;
            }
        }
        return best == null ? null : best.getAPI(type);
    }

    /**
     * An empty device gives false here, and a connectable service counts only once isReady is
     * true. Connect SDK's version counts each service that is not connectable or is connected, so
     * it gives true for an empty device.
     */
    public boolean isConnected() {
        for (DeviceService service : services) if (service.isConnectable() && !service.isReady()) return false;
        return !services.isEmpty();
    }

    public void connect() {
        for (DeviceService service : services) if (!service.isReady()) service.connect();
    }

    public void disconnect(boolean willFallback) {
        for (DeviceService service : services) service.onDisconnectInternal(willFallback);
        for (DeviceListener listener : listeners) listener.onDeviceDisconnected(this);
    }

    public void addListener(DeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(DeviceListener listener) { listeners.remove(listener); }

    /**
     * Listeners are called at once on the caller's thread, unlike Connect SDK, which posts these
     * calls to the UI thread.
     */
    private void onCapabilityUpdated(List<String> added, List<String> removed) {
        for (DeviceListener listener : listeners) listener.onCapabilityUpdated(this, added, removed);
    }

    @Override public void onReady(DeviceService service) {
        if (isConnected()) for (DeviceListener listener : listeners) listener.onDeviceReady(this);
    }

    @Override public void onDisconnected(DeviceService service) {
        for (DeviceListener listener : listeners) listener.onDeviceDisconnected(this);
    }

    @Override public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
        for (DeviceListener listener : listeners) listener.onPairingRequired(this, service, pairingType);
    }

    @Override public void onConnectionFailed(DeviceService service, Error error) {
        onFailure(service, error instanceof ServiceError ? (ServiceError) error : new ServiceError(0, String.valueOf(error)));
    }

    @Override public void onCapabilitiesUpdated(DeviceService service, List<String> added, List<String> removed) {
        onCapabilityUpdated(added, removed);
    }

    @Override public void onPairingSuccess(DeviceService service) { }

    @Override public void onFailure(DeviceService service, ServiceError error) {
        for (DeviceListener listener : listeners) listener.onConnectionFailed(this, error);
    }

    @Override public void onConnectionLost(DeviceService service) {
        onDisconnected(service);
    }

    /** The platform the device names in its description (e.g. a Tizen TV's). */
    public String getPlatform() { return description.getModelDescription(); }

    /** Whether the device is a Google Cast device (its own session, no reconnect needed). */
    public boolean isCastCapable() { return getServiceByName("Chromecast") != null; }

    /** Whether any of the device's services can be connected to. */
    public boolean isConnectable() {
        for (DeviceService service : services) if (service.isConnectable()) return true;
        return false;
    }
}
