/*
 * Demonstrates device discovery: an SSDP responder started on loopback is found by the app's
 * discovery manager and then lost. The `ssdp.address` system property points discovery at the
 * responder. A shorter search interval speeds up detection. Listener callbacks print each added,
 * updated or removed device. The test polls by sleeping and idling the main looper, waiting for
 * the device to appear, then stops the responder and waits for it to disappear.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SsdpDevice;

/** Starts a stand-in TV on loopback; the started app's discovery finds it, then loses it. */
@RunWith(RobolectricTestRunner.class)
public class DevicesExample {
    @Test
    public void discover() throws Exception {
        // The search target comes from `DiscoveryManagerTest`, so the responder answers the same
        // searches the registered service expects.
        SsdpDevice tv = new SsdpDevice(DiscoveryManagerTest.ST, "Stand-in TV", "Model 1");
        System.setProperty("ssdp.address", tv.start());
        System.out.println("Stand-in TV answers M-SEARCH at " + System.getProperty("ssdp.address"));
        // A shorter search interval, so that adding and removing the device happen within the
        // polling loops below.
        SSDPDiscoveryProvider.SEARCH_INTERVAL = 300;
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.addListener(new DiscoveryListener() {
            @Override public void onDeviceAdded(DiscoveryManager m, ConnectableDevice d) {
                System.out.println("Added: " + d.getFriendlyName() + " (" + d.getModelName() + ") at " + d.getIpAddress()
                        + ", services " + d.getServices().size() + ", capabilities " + d.getCapabilities());
            }
            @Override public void onDeviceUpdated(DiscoveryManager m, ConnectableDevice d) { System.out.println("Updated: " + d.getFriendlyName()); }
            @Override public void onDeviceRemoved(DiscoveryManager m, ConnectableDevice d) { System.out.println("Removed: " + d.getFriendlyName()); }
        });
        // Pairing the receiver service with SSDP discovery lets the manager match the responder's
        // answers to that service.
        manager.registerDeviceService(DiscoveryManagerTest.ReceiverService.class, SSDPDiscoveryProvider.class);
        // Waits for the device for up to 40 rounds of about 50 ms each (about 2 seconds).
        for (int i = 0; i < 40 && manager.getAllDevices().isEmpty(); i++) idle();
        System.out.println("The TV goes away");
        tv.stop();
        // Waits up to 60 rounds (about 3 seconds) for the manager to drop the device once the
        // responder has stopped.
        for (int i = 0; i < 60 && !manager.getAllDevices().isEmpty(); i++) idle();
        manager.stop();
        // Resets the property to loopback port 1900, so that later discovery does not target the
        // stopped responder's address.
        System.setProperty("ssdp.address", "127.0.0.1:1900");
    }

    private static void idle() throws InterruptedException {
        // Sleeping gives the discovery threads time to work, then idling runs the listener
        // callbacks they posted to the main looper.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
