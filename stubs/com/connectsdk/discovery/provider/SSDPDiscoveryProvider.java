/*
 * Stand-in for the device-control library's SSDP discovery provider: M-SEARCH for each filter's
 * ST over UDP (to the group address of SsdpClient), each new answer's description fetched over
 * HTTP from its LOCATION, services that stop answering (or say byebye) reported removed. LG
 * Netcast is reported only for a renderer whose description names Netcast.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.connectsdk.service.NetcastTVService;

import unnamed.DeviceDiscoveryListener;
import unnamed.DeviceDiscoveryProvider;
import unnamed.DiscoveryFilter;
import unnamed.HttpConnection;
import unnamed.ServiceDescription;
import unnamed.SsdpClient;
import unnamed.SsdpRequest;

public class SSDPDiscoveryProvider implements DeviceDiscoveryProvider {
    private static final String TAG = "SSDPDiscoveryProvider";
    /** Time between searches; a service not seen for three of them is removed. */
    public static long SEARCH_INTERVAL = 10000;

    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    private final List<DeviceDiscoveryListener> listeners = new CopyOnWriteArrayList<>();
    /** Found services by uuid + ST, and those whose description is being fetched. */
    private final Map<String, ServiceDescription> found = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pending = new ConcurrentHashMap<>();
    /** The services reported through reportDerivedServices (derived from another), not from answers. */
    private final Set<String> derived = ConcurrentHashMap.newKeySet();
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor();
    private SsdpClient client;
    private Timer timer;
    /** The started providers, for a search asked for by ST alone. */
    private static final List<SSDPDiscoveryProvider> running = new CopyOnWriteArrayList<>();

    /**
     * The context is not kept here, unlike Connect SDK's provider, which stores it in a field.
     */
    public SSDPDiscoveryProvider(Context context) {
    }

    @Override public synchronized void start() {
        if (client != null) return;
        try {
            client = new SsdpClient(null);
        } catch (IOException e) {
            Log.w(TAG, e);
            return;
        }
        final SsdpClient socket = client;
        Thread receiver = new Thread(() -> {
            while (socket.isOpen()) {
                try {
                    handle(new SsdpRequest(socket.receive()));
                } catch (IOException e) {
                    if (socket.isOpen()) Log.w(TAG, e);
                }
            }
        }, "ssdp-receive");
        receiver.setDaemon(true);
        receiver.start();
        timer = new Timer("ssdp-search", true);
        timer.schedule(new TimerTask() {
            @Override public void run() {
                rescan();
                expire();
            }
        }, 0, SEARCH_INTERVAL);
        running.add(this);
    }

    @Override public synchronized void stop() {
        running.remove(this);
        if (timer != null) timer.cancel();
        if (client != null) client.close();
        timer = null;
        client = null;
    }

    @Override public void reset() {
        stop();
        found.clear();
    }

    @Override public synchronized void rescan() {
        for (DiscoveryFilter filter : filters) search(filter.getServiceFilter());
    }

    /** Searches now for the ST (a Roku's search token) on every running provider. */
    public static void searchAll(String st) {
        for (SSDPDiscoveryProvider provider : running) provider.search(st);
    }

    /**
     * Reports, at a found service's address, the services registered under the same ST by other
     * names (a Roku's channel, found through the Roku) under an id of their own (the found
     * service's UUID and their name); they are not searched for and do not expire.
     */
    public void reportDerivedServices(String ip, int port, String name, String model) {
        for (ServiceDescription known : found.values()) {
            if (!ip.equals(known.getIpAddress())) continue;
            for (DiscoveryFilter filter : filters) {
                if (!filter.getServiceFilter().equals(known.getServiceFilter()) || filter.getServiceId().equals(known.getServiceID())) continue;
                derived.add(filter.getServiceId());
                ServiceDescription sd = new ServiceDescription(filter.getServiceId(), known.getUUID() + "-" + filter.getServiceId(), ip);
                sd.setServiceFilter(filter.getServiceFilter());
                sd.setPort(port);
                sd.setFriendlyName(name);
                sd.setModelName(model);
                sd.getServiceList().add(filter);
                for (DeviceDiscoveryListener l : listeners) l.onServiceAdded(this, sd);
            }
        }
    }

    private synchronized void search(String st) {
        if (client == null) return;
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + SsdpClient.groupAddress().getHostString() + ":" + SsdpClient.groupAddress().getPort()
                + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n";
        try {
            client.send(search);
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    @Override public void addListener(DeviceDiscoveryListener listener) { listeners.add(listener); }
    @Override public void addDeviceFilter(DiscoveryFilter filter) { filters.add(filter); }

    @Override public boolean removeDeviceFilter(DiscoveryFilter filter) {
        for (DiscoveryFilter f : filters) {
            if (f.getServiceId().equals(filter.getServiceId())) return filters.remove(f);
        }
        return false;
    }

    @Override public boolean isEmpty() { return filters.isEmpty(); }

    private void handle(SsdpRequest request) {
        Map<String, String> headers = request.getHeaders();
        boolean answer = request.getType().startsWith("HTTP/1.1 200");
        if (!answer && !request.getType().startsWith("NOTIFY")) return;
        String st = answer ? headers.get("ST") : headers.get("NT");
        String usn = headers.get("USN");
        if (usn == null || !usn.startsWith("uuid:")) return;
        // Every service searched under this ST is reported (a renderer is DLNA and maybe Netcast).
        for (DiscoveryFilter f : filters) if (f.getServiceFilter().equals(st) && !derived.contains(f.getServiceId())) handle(request, f, usn.substring(5).split("::")[0]);
    }

    private void handle(SsdpRequest request, DiscoveryFilter filter, String uuid) {
        Map<String, String> headers = request.getHeaders();
        String key = uuid + " " + filter.getServiceId();
        if ("ssdp:byebye".equals(headers.get("NTS"))) {
            ServiceDescription gone = found.remove(key);
            if (gone != null) for (DeviceDiscoveryListener l : listeners) l.onServiceRemoved(this, gone, false);
            return;
        }
        ServiceDescription known = found.get(key);
        if (known != null) {
            known.setLastDetection(System.currentTimeMillis());
        } else if (headers.get("LOCATION") != null && pending.put(key, true) == null) {
            final DiscoveryFilter match = filter;
            final DatagramPacket packet = request.getSender();
            fetcher.execute(() -> {
                try {
                    describe(key, match, uuid, packet.getAddress().getHostAddress(), headers.get("LOCATION"));
                } finally {
                    pending.remove(key);
                }
            });
        }
    }

    /** Fetches the description at the location and reports the new service. */
    private void describe(String key, DiscoveryFilter filter, String uuid, String ip, String location) {
        ServiceDescription sd = new ServiceDescription(filter.getServiceId(), uuid, ip);
        sd.setServiceFilter(filter.getServiceFilter());
        sd.setLocationXML(location);
        sd.setPort(URI.create(location).getPort());
        sd.getServiceList().add(filter);
        try {
            HttpConnection connection = HttpConnection.create(URI.create(location));
            connection.execute();
            if (connection.getResponseCode() != 200) return;
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(connection.getResponseBody())));
            sd.setFriendlyName(text(doc, "friendlyName"));
            sd.setManufacturer(text(doc, "manufacturer"));
            sd.setModelName(text(doc, "modelName"));
            sd.setModelNumber(text(doc, "modelNumber"));
            sd.setModelDescription(text(doc, "modelDescription"));
            if (NetcastTVService.ID.equals(filter.getServiceId()) && !(sd.getModelName() + " " + sd.getModelDescription()).toLowerCase().contains("netcast")) return;
        } catch (Exception e) {
            Log.w(TAG, "No description at " + location, e);
            return;
        }
        sd.setLastDetection(System.currentTimeMillis());
        found.put(key, sd);
        for (DeviceDiscoveryListener l : listeners) l.onServiceAdded(this, sd);
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private void expire() {
        long oldest = System.currentTimeMillis() - 3 * SEARCH_INTERVAL;
        for (Map.Entry<String, ServiceDescription> e : found.entrySet()) {
            if (e.getValue().getLastDetection() < oldest && found.remove(e.getKey()) != null) {
                for (DeviceDiscoveryListener l : listeners) l.onServiceRemoved(this, e.getValue(), false);
            }
        }
    }
}
