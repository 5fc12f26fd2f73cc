/*
 * Runs SSDP discovery end to end under Robolectric against a device that answers on loopback. The
 * device's address goes into the ssdp.address system property, a service class is registered
 * together with the SSDP provider, and a listener records added, updated and removed events while
 * await polls and idles the main looper. The discovered device is checked for its description
 * fields and capability, and its database row is read off the main thread. Stopping the device
 * must then lead to its removal. tearDown stops the DiscoveryManager singleton and the device and
 * puts the property back, since all three outlive a single test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SsdpDevice;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
    /**
     * The same service type is announced by the device and named in ReceiverService's filter,
     * which is what lets the two match.
     */
    static final String ST = "urn:test:service:Receiver:1";

    /** A device service found by SSDP with the stand-in's service type. */
    public static class ReceiverService extends DeviceService implements MediaPlayer {
        public ReceiverService(ServiceDescription sd, ServiceConfig config) { super(sd, config); }

        public static DiscoveryFilter discoveryFilter() { return new DiscoveryFilter("Receiver", ST); }

        /**
         * The single capability declared here is what hasCapability and
         * getCapability(MediaPlayer.class) find after discovery, and what must be gone once the
         * device is removed.
         */
        @Override protected void updateCapabilitiesList() { updateCapabilities(new ArrayList<>(Collections.singletonList("MediaPlayer.Play.Video"))); }
        @Override public String getServiceName() { return "Receiver"; }
        @Override public int getPriority() { return 0; }
    }

    private final SsdpDevice device = new SsdpDevice(ST, "Living room", "Stand-in TV");
    /**
     * Read when the test instance is built, before the test overwrites the property, so tearDown
     * can put it back.
     */
    private final String oldAddress = System.getProperty("ssdp.address");

    @After
    public void tearDown() {
        DiscoveryManager.getInstance().stop();
        device.stop();
        // System.setProperty rejects a null value, so when no address was set before, a loopback
        // default is written instead.
        System.setProperty("ssdp.address", oldAddress == null ? "127.0.0.1:1900" : oldAddress);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls of 50 ms, about five seconds; idling the main looper each round lets
        // callbacks posted there run, and the final assertion fails the test on timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Room refuses the main thread. */
    private static <T> T offMain(Callable<T> query) {
        try {
            // Blocks until the query finishes on a worker thread; any failure, including one
            // thrown by the query, surfaces as an AssertionError.
            return Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void standInDeviceIsDiscoveredKeptAndRemoved() throws Exception {
        System.setProperty("ssdp.address", device.start());
        // Shortens the pause between SSDP searches so results arrive within await's time limit.
        SSDPDiscoveryProvider.SEARCH_INTERVAL = 200;
        List<String> events = new ArrayList<>();
        List<ConnectableDevice> found = new ArrayList<>();
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.addListener(new DiscoveryListener() {
            @Override public void onDeviceAdded(DiscoveryManager m, ConnectableDevice d) { events.add("added"); found.add(d); }
            @Override public void onDeviceUpdated(DiscoveryManager m, ConnectableDevice d) { events.add("updated"); }
            @Override public void onDeviceRemoved(DiscoveryManager m, ConnectableDevice d) { events.add("removed"); }
        });
        // discovery was started by the app; registering a pair starts its provider
        manager.registerDeviceService(ReceiverService.class, SSDPDiscoveryProvider.class);

        await(() -> !found.isEmpty());
        ConnectableDevice tv = found.get(0);
        assertEquals("Living room", tv.getFriendlyName());
        assertEquals("Stand-in TV", tv.getModelName());
        // The device answers on loopback, so that is the address recorded for it.
        assertEquals("127.0.0.1", tv.getIpAddress());
        assertTrue(tv.getServiceByName("Receiver") instanceof ReceiverService);
        assertTrue(tv.hasCapability("MediaPlayer.Play.Video"));
        assertNotNull(tv.getCapability(MediaPlayer.class));
        assertEquals(1, manager.getAllDevices().size());

        // the app keeps what was discovered in its device database
        DiscoveredServiceDao dao = AppUtils.getApplication().getDeviceDatabase().discoveredServiceDao();
        // The row is written asynchronously after discovery, so it is polled for, with each read
        // run off the main thread.
        await(() -> offMain(() -> dao.get(device.getUuid())) != null);
        DiscoveredService saved = offMain(() -> dao.get(device.getUuid()));
        assertEquals(ST, saved.serviceFilter);
        assertTrue(saved.location.endsWith("/description.xml"));

        // a device that stops answering is removed
        device.stop();
        // Removal is only noticed some time after the device stops answering, hence the wait;
        // afterwards the manager holds no devices, the capability is cleared, and the first event
        // is still the addition.
        await(() -> events.contains("removed"));
        assertTrue(manager.getAllDevices().isEmpty());
        assertFalse(tv.hasCapability("MediaPlayer.Play.Video"));
        assertEquals("added", events.get(0));
    }

    @Test(expected = DiscoveryManager.DiscoveryException.class)
    public void serviceWithoutDiscoveryFilterIsRefused() throws Exception {
        // DeviceService itself, paired with the SSDP provider, must make registerDeviceService
        // throw DiscoveryException for the test to pass.
        DiscoveryManager.getInstance().registerDeviceService(DeviceService.class, SSDPDiscoveryProvider.class);
    }
}
