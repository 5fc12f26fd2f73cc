/*
 * Tests the capability bookkeeping and listener reporting of DeviceService and ConnectableDevice,
 * using a minimal service that offers MediaControl at a fixed priority. Capabilities match exactly
 * or through a trailing Any wildcard, and each change reaches the listener as an added list and a
 * removed list. A device answers a capability type with the service whose getCapabilitySupport
 * ranks highest. Reports are posted to the main looper, so each test idles it before checking what
 * the Recorder saw.
 */
package com.connectsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.service.config.ServiceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Capability;
import unnamed.ConnectableDevice;
import unnamed.MediaControl;
import unnamed.ServiceDescription;
import unnamed.ServiceError;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    /** A service offering MediaControl at a given priority. */
    static class Service extends DeviceService implements MediaControl {
        final String name;
        final Capability.Priority priority;

        Service(String name, Capability.Priority priority, String... caps) {
            // The description, uuid and config id all derive from the one name, so two services
            // built with the same name share a uuid.
            super(new ServiceDescription(name, name + "-uuid", "127.0.0.1"), new ServiceConfig(name + "-uuid"));
            this.name = name;
            this.priority = priority;
            // The initial list goes through updateCapabilities before any listener is set, so it
            // produces no recorded event.
            updateCapabilities(new ArrayList<>(Arrays.asList(caps)));
        }

        @Override public String getServiceName() { return name; }
        /**
         * The fixed 0 leaves getCapabilitySupport as the only thing that separates the services in
         * deviceGivesTheCapabilityOfTheHighestPriority.
         */
        @Override public int getPriority() { return 0; }
        @Override public Capability.Priority getCapabilitySupport(Class<? extends Capability> type) { return priority; }
    }

    /** Records what a service reports to its listener. */
    static class Recorder implements DeviceService.DeviceServiceListener {
        final List<String> events = new ArrayList<>();
        @Override public void onReady(DeviceService s) { events.add("ready"); }
        @Override public void onDisconnected(DeviceService s) { }
        @Override public void onPairingRequired(DeviceService s, DeviceService.PairingType t, Object d) { }
        @Override public void onConnectionFailed(DeviceService s, Error e) { }
        /**
         * Records the added list, a dash, then the removed list, for example
         * [MediaControl.Pause]-[].
         */
        @Override public void onCapabilitiesUpdated(DeviceService s, List<String> added, List<String> removed) { events.add(added + "-" + removed); }
        @Override public void onPairingSuccess(DeviceService s) { }
        @Override public void onFailure(DeviceService s, ServiceError e) { events.add("failure " + e.getCode()); }
        @Override public void onConnectionLost(DeviceService s) { }
    }

    @Test
    public void capabilitiesExactWildcardAndChanges() {
        Service service = new Service("DLNA", Capability.Priority.NORMAL, "MediaPlayer.Play.Video", "MediaControl.Seek");
        assertTrue(service.hasCapability("MediaControl.Seek"));
        assertFalse(service.hasCapability("MediaControl.Pause"));
        assertTrue(service.hasCapability("MediaPlayer.Any"));
        assertFalse(service.hasCapability("VolumeControl.Any"));
        assertTrue(service.hasAnyCapability("VolumeControl.Set", "MediaControl.Seek"));
        assertFalse(service.hasAnyCapability());

        Recorder recorder = new Recorder();
        service.setListener(recorder);
        // Replacing {Play.Video, Seek} with {Seek, VolumeControl.Set} reports Set as added and
        // Play.Video as removed. Seek, present in both lists, appears in neither.
        service.updateCapabilities(new ArrayList<>(Arrays.asList("MediaControl.Seek", "VolumeControl.Set")));
        // Adding a capability that is already present reports nothing, which is why only two
        // events are expected. Adding Pause reports it alone as added.
        service.addCapability("VolumeControl.Set");
        service.addCapability("MediaControl.Pause");
        // Without idling the main looper, the posted reports would not have run yet and the list
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("[VolumeControl.Set]-[MediaPlayer.Play.Video]", "[MediaControl.Pause]-[]"), recorder.events);
    }

    @Test
    public void deviceGivesTheCapabilityOfTheHighestPriority() {
        ConnectableDevice device = new ConnectableDevice(new ServiceDescription("DLNA", "uuid", "127.0.0.1"));
        Service low = new Service("DLNA", Capability.Priority.LOW, "MediaControl.Play");
        Service high = new Service("Roku", Capability.Priority.HIGH, "MediaControl.Play");
        device.addService(low);
        device.addService(high);
        // With LOW and HIGH both offering MediaControl.Play, the HIGH service is returned. Neither
        // service implements VolumeControl, and that lookup gives null.
        assertSame(high, device.getCapability(MediaControl.class));
        assertEquals(null, device.getCapability(unnamed.VolumeControl.class));
        // Removing by service name drops the HIGH service, so the same lookup falls back to LOW.
        device.removeServiceByName("Roku");
        assertSame(low, device.getCapability(MediaControl.class));
    }

    @Test
    public void reportsGoToTheListenerSetWhenTheyRun() {
        Service service = new Service("DLNA", Capability.Priority.NORMAL);
        Recorder recorder = new Recorder();
        service.setListener(recorder);
        // reportConnected(true) arrives as onReady and reportFailure as onFailure, in call order,
        // once the looper is idled.
        service.reportConnected(true);
        service.reportFailure(new ServiceError(7, "no"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ready", "failure 7"), recorder.events);

        // a listener cleared before the posted report runs is not called (and nothing fails)
        service.reportConnected(true);
        // Two reports are now pending, a ready and a capability change; the count staying at 2
        // shows that neither reached the recorder.
        service.updateCapabilities(new ArrayList<>(Arrays.asList("MediaControl.Seek")));
        service.setListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recorder.events.size());
    }
}
