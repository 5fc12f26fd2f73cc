/*
 * Provides the shared base for device services. Subclasses are built by reflection through
 * getService, fill their capability list in updateCapabilitiesList during construction, and report
 * connection, failure and capability events to a DeviceServiceListener. Events are posted through
 * ResponseHelper, and the posted code reads serviceListener again when it runs. The exception is
 * connection and failure reports to a ConnectableDevice, which are delivered at once.
 * hasCapability checks the stored strings, using a fragment match for wildcards. When discovery
 * drops a service, disconnectWithoutCheck disconnects first and then updates or removes the owning
 * device through DiscoveryManager.
 */
package com.connectsdk.service;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.connectsdk.service.config.ServiceConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.Capability;
import unnamed.ResponseHelper;
import unnamed.ServiceError;
import unnamed.CommandSubscription;
import unnamed.ConnectableDevice;
import unnamed.DiscoveryFilter;
import unnamed.DiscoveryManager;
import unnamed.ServiceCommand;
import unnamed.ServiceDescription;

/**
 * Base class for a service. It keeps the capability list `capabilityList`, an optional listener `serviceListener`, and the
 * current pairing type. It also acts as its own `ServiceCommand.Processor` unless `commandProcessor` is set.
 */
public abstract class DeviceService implements ServiceCommand.Processor {

    /**
     * The pairing kind a service reports. pairingType starts as NONE, and this class never assigns
     * another value.
     */
    public static enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }

    private static final String TAG = "DeviceService";

    /**
     * Final and set once from the config, so getServiceUUID and getServiceUUIDHash return the same
     * value for the life of the object.
     */
    private final String serviceUUID;

    ServiceConfig serviceConfig;

    ServiceDescription serviceDescription;
    /**
     * Both constructors create it empty before updateCapabilitiesList runs. getCapabilities
     * returns this list itself, not a copy, so callers see the live contents and can change them.
     */
    List<String> capabilityList;
    protected DeviceServiceListener serviceListener;

    /**
     * Nothing in this class assigns it, so getCommandProcessor falls back to the service itself
     * while it is null.
     */
    private ServiceCommand.Processor commandProcessor;

    public SparseArray<ServiceCommand<? extends Object>> requests = new SparseArray<ServiceCommand<? extends Object>>();

    protected boolean connected = false;
    PairingType pairingType = PairingType.NONE;

    /**
     * Of these callbacks, only onReady, onFailure and onCapabilitiesUpdated are invoked from this
     * class.
     */
    public static interface DeviceServiceListener {
        void onReady(DeviceService service);
        void onDisconnected(DeviceService service);
        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);
        void onConnectionFailed(DeviceService service, Error error);
        void onCapabilitiesUpdated(final DeviceService service, final List<String> added, final List<String> removed);
        void onPairingSuccess(DeviceService service);
        void onFailure(final DeviceService service, final ServiceError error);
        void onConnectionLost(DeviceService service);
    }


    /**
     * Builds a subclass through its public `(ServiceDescription, ServiceConfig)` constructor. Any reflective
     * failure is logged and null is returned, so callers must check for null.
     */
    public static DeviceService getService(
            Class<? extends DeviceService> serviceClass,
            ServiceDescription serviceDescription,
            ServiceConfig serviceConfig) {
        DeviceService service = null;
        try {
            // getConstructor finds only public constructors with exactly these two parameter
            // types. A subclass without one ends in NoSuchMethodException, so the method returns
            // null.
            java.lang.reflect.Constructor<? extends DeviceService> constructor = serviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class);
            service = constructor.newInstance(serviceDescription, serviceConfig);
        } catch (NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            Log.w(TAG, e);
        }
        return service;
    }

    /**
     * `serviceDescription` stays null with this constructor, so call `setServiceDescription` before `toJSONObject` or `getServiceId`. `serviceUUID` is read from
     * the config only here, and a later `setServiceConfig` does not change it.
     */
    public DeviceService(ServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
        // The config must be non-null, because its UUID is read here straight away.
        this.serviceUUID = serviceConfig.getServiceUUID();
        this.capabilityList = new ArrayList<String>();
        // This runs from the base constructor before subclass field initializers, so an override
        // sees the subclass's own fields at their default values.
        updateCapabilitiesList();
    }

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceDescription = serviceDescription;
        this.serviceUUID = serviceConfig.getServiceUUID();
        this.serviceConfig = serviceConfig;

        this.capabilityList = new ArrayList<String>();
        updateCapabilitiesList();
    }

    /**
     * Hook called once from each constructor after capabilityList exists. The base version adds
     * nothing, so the list stays empty.
     */
    protected void updateCapabilitiesList() { }

    public boolean isConnectable() {
        return true;
    }

    public void sendPairingKey(String pairingCode) {
    }

    /**
     * A listener of type `ConnectableDevice` is called synchronously on the current thread. Any other listener is
     * called later through `ResponseHelper`.
     */
    protected void reportConnected(boolean connected) {
        // Without a listener the report is dropped, not queued for a listener set later.
        if (serviceListener == null)
            return;
        // Devices are notified directly, other listeners through ResponseHelper
        if (serviceListener instanceof ConnectableDevice) {
            serviceListener.onReady(DeviceService.this);
            return;
        }
        ResponseHelper.post(new Runnable() {
            @Override public void run() {
                // Checked again because the listener may have been cleared between posting and
                // running.
                if (serviceListener != null) {
                    Log.i(TAG, "Reporting connected");
                    serviceListener.onReady(DeviceService.this); }
            }});
    }

    protected void reportFailure(final ServiceError ce) {
        // The error goes to AppUtils.reportException first, whether or not a listener is set.
        AppUtils.reportException(ce);
        if (serviceListener == null)
            return;
        if (serviceListener instanceof ConnectableDevice) {
            serviceListener.onFailure(DeviceService.this, ce);
            return;
        }

        ResponseHelper.post(new Runnable() {
            @Override
            public void run() {
                if (serviceListener != null) {
                    serviceListener.onFailure(DeviceService.this, ce);
                }
            }
        });
    }

    /**
     * Replaces the list by reference and reports the difference. For example, old [A,B] and new
     * [B,C] give removed [A] and added [C]. Later `addCapabilities` and `addCapability` calls add to the caller's list.
     */
    protected void updateCapabilities(List<String> newCapabilities) {
        // The diff uses List.contains, so duplicates count separately. For example, old [B] and
        // new [C,C] give added [C,C] and removed [].
        List<String> oldCapabilities = this.capabilityList;
        this.capabilityList = newCapabilities;
        final List<String> removed = new ArrayList<String>();
        for (String s : oldCapabilities) {
            if (!newCapabilities.contains(s))
                removed.add(s);
        }
        final List<String> added = new ArrayList<String>();
        for (String s : newCapabilities) {
            if (!oldCapabilities.contains(s))
                added.add(s);
        }
            // Nothing is posted when no listener is set at call time. When one is set, an event is
            // posted even if both diffs are empty.
            if (serviceListener != null) {
                ResponseHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceListener != null)
                            serviceListener.onCapabilitiesUpdated(
                                    DeviceService.this,
                                    added,
                                    removed);
                    }
                });
            }
    }

    /**
     * Posted runnables read `serviceListener` when they run, not when they are posted. Replacing the listener
     * therefore redirects pending notifications.
     */
    public void setListener(DeviceServiceListener listener) {
        this.serviceListener = listener;
    }

    public void setServiceConfig(ServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    /**
     * Keys are written in the order class, description, config. A JSONException is printed and the
     * object is returned with only the keys written before it.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("class", this.getClass().getSimpleName());
            obj.put("description", this.serviceDescription.toJSONObject());
            obj.put("config", this.serviceConfig.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public void unsubscribe(final CommandSubscription<?> resp) {
    }
    /**
     * Null, empty and already present entries are not stored, and only the stored ones are
     * reported as added. A null list is ignored without any notification.
     */
    public void addCapabilities(List<String> capabilities) {
        if (capabilities == null)
            return;
        final List<String> added = new ArrayList<String>();
        for (String cap : capabilities) {
            // Each entry is checked against the list as it grows, so a value repeated in the input
            // is stored and reported once.
            if (cap != null && cap.length() != 0 && !this.capabilityList.contains(cap)) {
                this.capabilityList.add(cap);
                added.add(cap);
            }
        }

        // Posted whether or not anything was stored, so a listener can receive an empty added
        // list. The removed list is always empty here.
        ResponseHelper.post(new Runnable() {
            @Override
            public void run() {
                // A null description only logs a warning, and the update is still delivered.
                if (getServiceDescription() == null)
                    Log.w(TAG, "Null service config");
                if (serviceListener != null)
                    serviceListener.onCapabilitiesUpdated(
                        DeviceService.this,
                        added,
                        new ArrayList<String>());
            }
        });
    }

    public void addCapability(final String cap) {
        // Rejected values return before anything is posted, unlike addCapabilities, which always
        // posts.
        if (cap == null || cap.length() == 0 || capabilityList.contains(cap))
            return;

        capabilityList.add(cap);
        ResponseHelper.post(new Runnable() {
            @Override
            public void run() {
                // The one-element list is built when the runnable runs, so each event gets a fresh
                // list.
                List<String> list = new ArrayList<String>();
                list.add(cap);
                if (serviceListener != null)
                    serviceListener.onCapabilitiesUpdated(
                            DeviceService.this,
                            list,
                            new ArrayList<String>());
            }
        });
    }
    public void connect() {

    }

    /**
     * Passes every argument straight to disconnectWithoutCheck. remainingDevice is the device that
     * held the removed service.
     */
    public void disconnectFromRemovedService(ServiceDescription serviceDescription,
                   ConnectableDevice remainingDevice, boolean couldHaveInternet) {
        disconnectWithoutCheck(serviceDescription, remainingDevice, couldHaveInternet);
    }

    public void disconnectWithoutCheck(ServiceDescription serviceDescription,
                   ConnectableDevice remainingDevice, boolean couldHaveInternet) {
        // serviceDescription must be non-null, because it is read for logging before anything else
        // happens.
        Log.i(TAG, "disconnectBecauseServiceWasRemovedWithoutCheck " + serviceDescription.getFriendlyName() + " : " + serviceDescription.getIpAddress());
        // The service is torn down first, while the device still lists it, because
        // removeServiceByName runs only later in updateDeviceAfterRemoval.
        onDisconnectInternal(false);
        updateDeviceAfterRemoval(serviceDescription, remainingDevice);
    }
    /**
     * If the device still has services, it is updated. Otherwise its description is reported lost.
     * After the service is removed by name, a service found through `getServiceWithUUID(getUUID())` re-registers its
     * capabilities.
     */
    private void updateDeviceAfterRemoval(ServiceDescription serviceDescription,
                    ConnectableDevice remainingDevice) {
        Collection<DeviceService> services;
        if (remainingDevice != null) {
            services = remainingDevice.getServices();
            if (services != null && !services.isEmpty()) {
                DiscoveryManager.getInstance().updateDevice(remainingDevice);
                Log.i(TAG, "device updated " + remainingDevice.getFriendlyName());
            }
            else {
                DiscoveryManager.getInstance().removeDevice(new DiscoveryManager.DeviceKey(serviceDescription));
                Log.i(TAG, "device lost " + remainingDevice.getFriendlyName());
                DiscoveryManager.getInstance().removeDevice(new DiscoveryManager.DeviceKey(serviceDescription));
            }
            String name = serviceDescription.getServiceID();
            // The UUID lookup runs before removeServiceByName, so the matched service is captured
            // even if it is the one removed by name.
            DeviceService backupService = remainingDevice.getServiceWithUUID(serviceDescription.getUUID());
            remainingDevice.removeServiceByName(name);
            if (backupService != null) {
                remainingDevice.addCapabilities(remainingDevice.getMissingCapabilities(backupService.getCapabilities(), remainingDevice.getCapabilities()));
            }
            // A null collection gives -1, so both a null and an empty services collection reach
            // the removal branch below.
            int size = services == null ? -1 : services.size();
            if (size <= 0) {
                Log.i(TAG, "device lost, services is 0 " + remainingDevice.getFriendlyName());
                DiscoveryManager.getInstance().removeDevice(new DiscoveryManager.DeviceKey(serviceDescription));
            }

            Log.w(TAG, "Removed service, now have service count " + size);
        }
        else Log.w(TAG, "Device is null on remove service " + serviceDescription);
    }
    /**
     * Hook with an empty base body. The removal path calls it with willFallback false.
     */
    public void onDisconnectInternal(boolean willFallback) {

    }

    public boolean isPairingSupported() {
        return false;
    }
   public boolean isReady() {
        return false;
    }
    public Capability.Priority getCapabilitySupport(Class<? extends Capability> capabilityType) {
        return Capability.Priority.NOT_SUPPORTED;
    }


    /**
     * Returns this object cast to T when its class is a subtype of capabilityType, otherwise null.
     * The cast is unchecked, so a T unrelated to capabilityType fails with ClassCastException only
     * at the caller.
     */
    public <T extends Capability> T getAPI(Class<?> capabilityType) {
        T capability = null;

        if (capabilityType.isAssignableFrom(this.getClass()))
            capability = (T) this;

        return capability;
    }

    public List<String> getCapabilities() {
        return this.capabilityList;
    }

    public ServiceCommand.Processor getCommandProcessor() {
        return commandProcessor == null ? this : commandProcessor;
    }

    public abstract String getServiceName();

    public List<DiscoveryFilter> getServiceList() {
        // Null when no description has been set, as with the config-only constructor.
        return this.serviceDescription != null ? this.serviceDescription.getServiceList() : null;
    }

    public abstract int getPriority();

    public boolean supportsSessionMode() {
        return false;
    }

    public DeviceServiceListener getListener() {
        return serviceListener;
    }

    public PairingType getPairingType() {
        return pairingType;
    }

    public boolean supportsPowerControl() {
        return false;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public ServiceDescription getServiceDescription() {
        return this.serviceDescription;
    }

    public String getServiceId() {
        return serviceDescription.getServiceID();
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    @NonNull
    protected String getString(@StringRes int res) {
        // Resolves the resource through the context held by DiscoveryManager, so that context must
        // be available before subclasses call this.
        return DiscoveryManager.getInstance().getContext().getString(res);
    }

    /**
     * The decimal hash of `getServiceUUID`, which can be negative, such as "-42". Different names can produce
     * the same value.
     */
    public String getServiceUUIDHash() {
        return String.valueOf(getServiceUUID().hashCode());
    }

    @Override
    public void sendCommand(ServiceCommand<?> channel) {

    }
    public boolean isConnected() {
        return true;
    }
    /**
     * Returns true at the first match. An empty argument list returns false.
     */
    public boolean hasAnyCapability(String... capabilities) {
        for (String capability : capabilities) {
            if (hasCapability(capability)) return true;
        }

        return false;
    }

    public boolean hasCapability(String capability) {
        // find looks for the wildcard pattern anywhere in the string, not as a full match.
        java.util.regex.Matcher matcher = Capability.WILDCARD_PATTERN.matcher(capability);

        boolean hasWildcard = matcher.find();
        boolean containsCapability = false;

        // A wildcard capability matches any capability containing the matched part
        if (hasWildcard) {
            String wildcard = matcher.group();

            // Each stored entry must be non-null, because contains is called on it. The add
            // methods never store null, but a list passed to updateCapabilities can.
            for (String cap : capabilityList) {
                if (cap.contains(wildcard)) {
                    containsCapability = true;
                    break;
                }
            }
        } else
            containsCapability = capabilityList.contains(capability);

        return containsCapability;
    }

    /** Whether the session should prefer this service over the device's others of the same kind. */
    public boolean isPreferredService() {
        return false;
    }
}
