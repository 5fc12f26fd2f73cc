/*
 * Stand-in for the device-control library's Zeroconf discovery provider: mDNS through JmDNS on
 * the address of the setting `mdns.interface` (default: this phone's LAN address), listening for
 * each filter's service type; a resolved service is reported added (name, address, port, the TXT
 * record's model), one that says goodbye removed.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import unnamed.CookieUtils;
import unnamed.DeviceDiscoveryListener;
import unnamed.DeviceDiscoveryProvider;
import unnamed.DiscoveryFilter;
import unnamed.ServiceDescription;

public class ZeroconfDiscoveryProvider implements DeviceDiscoveryProvider {
    private static final String TAG = "ZeroconfDiscovery";

    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    private final List<DeviceDiscoveryListener> listeners = new CopyOnWriteArrayList<>();
    /** Found services by service id + qualified name. */
    private final Map<String, ServiceDescription> found = new ConcurrentHashMap<>();
    /** JmDNS opens, waits on and closes sockets: only on this thread, never the caller's. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<String> listening = ConcurrentHashMap.newKeySet();
    private JmDNS jmdns;
    private boolean started;

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override public void serviceAdded(ServiceEvent event) {
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
        }

        @Override public void serviceRemoved(ServiceEvent event) {
            for (DiscoveryFilter filter : filters(event.getType())) {
                ServiceDescription gone = found.remove(filter.getServiceId() + " " + event.getInfo().getKey());
                if (gone != null) for (DeviceDiscoveryListener l : listeners) l.onServiceRemoved(ZeroconfDiscoveryProvider.this, gone, false);
            }
        }

        @Override public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            Inet4Address[] addresses = info.getInet4Addresses();
            if (addresses.length == 0) return;
            for (DiscoveryFilter filter : filters(event.getType())) {
                ServiceDescription sd = new ServiceDescription(filter.getServiceId(), info.getQualifiedName(), addresses[0].getHostAddress());
                sd.setServiceFilter(filter.getServiceFilter());
                sd.setPort(info.getPort());
                sd.setFriendlyName(info.getName());
                // JmDNS also tells resolves without the TXT record: they keep the model known.
                String key = filter.getServiceId() + " " + info.getKey();
                ServiceDescription known = found.get(key);
                String model = info.getPropertyString("model");
                sd.setModelName(model == null && known != null ? known.getModelName() : model);
                sd.getServiceList().add(filter);
                sd.setLastDetection(System.currentTimeMillis());
                // A service resolves again as its records come in: only a changed one is told again.
                found.put(key, sd);
                if (known != null && known.getPort() == sd.getPort() && Objects.equals(known.getModelName(), sd.getModelName())
                        && known.getIpAddress().equals(sd.getIpAddress())) continue;
                for (DeviceDiscoveryListener l : listeners) l.onServiceAdded(ZeroconfDiscoveryProvider.this, sd);
            }
        }
    };

    /**
     * This stub ignores the context and takes its source address from the mdns.interface property
     * or from CookieUtils. The library's provider instead works out this phone's IP address from
     * the context it is given.
     */
    public ZeroconfDiscoveryProvider(Context context) {
    }

    @Override public synchronized void start() {
        if (started) return;
        started = true;
        worker.execute(() -> {
            try {
                jmdns = JmDNS.create(InetAddress.getByName(System.getProperty("mdns.interface", CookieUtils.getLocalAddress(true))), "android");
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        });
        rescan();
    }

    @Override public synchronized void stop() {
        if (!started) return;
        started = false;
        worker.execute(() -> {
            try {
                if (jmdns != null) jmdns.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
            jmdns = null;
            listening.clear();
        });
    }

    @Override public void reset() {
        stop();
        found.clear();
    }

    /** Listens for each filter's service type not yet listened for (JmDNS queries again by itself). */
    @Override public void rescan() {
        worker.execute(() -> {
            if (jmdns == null) return;
            for (DiscoveryFilter filter : filters) {
                if (listening.add(filter.getServiceFilter())) jmdns.addServiceListener(filter.getServiceFilter(), serviceListener);
            }
        });
    }

    @Override public void addListener(DeviceDiscoveryListener listener) { listeners.add(listener); }

    @Override public void addDeviceFilter(DiscoveryFilter filter) {
        filters.add(filter);
        rescan();
    }

    @Override public boolean removeDeviceFilter(DiscoveryFilter filter) {
        for (DiscoveryFilter f : filters) {
            if (f.getServiceId().equals(filter.getServiceId())) return filters.remove(f);
        }
        return false;
    }

    @Override public boolean isEmpty() { return filters.isEmpty(); }

    private List<DiscoveryFilter> filters(String type) {
        List<DiscoveryFilter> matching = new ArrayList<>();
        for (DiscoveryFilter f : filters) if (f.getServiceFilter().equalsIgnoreCase(type)) matching.add(f);
        return matching;
    }
}
