/*
 * Runs the app's SSDP discovery and its DLNA and DIAL services against a local TV server that
 * records what it is sent. start points the ssdp.address property at that TV and shortens the
 * search interval; stop halts discovery and the TV and sets the address back. The single test
 * waits through Await until the device shows both services, then connects DLNA. It drives play,
 * pause, seek, volume and stop, checking the TV's recorded uri, state and volume along the way,
 * and ends with a DIAL app launch.
 */
package com.connectsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DlnaTv;
import unnamed.ConnectableDevice;
import unnamed.DialLaunchParams;
import unnamed.DiscoveryManager;
import unnamed.DialService;
import unnamed.MediaControl;
import unnamed.MediaPlayer;
import unnamed.MediaInfo;
import unnamed.ServiceError;

@RunWith(RobolectricTestRunner.class)
public class DlnaServiceTest {
    private final DlnaTv tv = new DlnaTv("Stand-in DLNA TV");

    @Before public void start() throws Exception {
        System.setProperty("ssdp.address", tv.start());
        // A short interval, 300, lets repeated searches find the TV within Await.until's limit of
        // 100 rounds of 50 ms.
        SSDPDiscoveryProvider.SEARCH_INTERVAL = 300;
    }

    @After public void stop() {
        DiscoveryManager.getInstance().stop();
        tv.stop();
        System.setProperty("ssdp.address", "127.0.0.1:1900");
    }

    /** The app's discovery finds the renderer; the DLNA service plays, pauses, seeks, sets the volume and stops. */
    @Test public void discoverConnectPlayPauseSeekVolumeStop() throws Exception {
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
        manager.registerDeviceService(DIALService.class, SSDPDiscoveryProvider.class);
        // The wait ends only when the single device found carries both registered service types,
        // so the DIAL lookup below cannot come up empty.
        Await.until(() -> manager.getAllDevices().size() == 1 && manager.getAllDevices().values().iterator().next().getServices().size() == 2);
        ConnectableDevice device = manager.getAllDevices().values().iterator().next();
        DLNAService dlna = (DLNAService) device.getServiceByName("DLNA");
        dlna.connect();
        // Commands before readiness are not tested; every control call below runs after isReady
        // turns true.
        Await.until(dlna::isReady);

        MediaInfo media = new MediaInfo("http://127.0.0.1:30001/v.mp4?a=1&b=2", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null);
        Await refused = new Await();
        dlna.play(refused.any());
        // Play before any media is loaded is answered with a ServiceError whose code is 500.
        assertEquals(500, ((ServiceError) refused.get()).getCode());
        Await played = new Await();
        dlna.playMedia(media, 65000, 0, false, played.as(MediaPlayer.MediaLoadListener.class));
        assertNotNull(played.get());
        // The query with & must reach the TV unchanged, and the TV must be playing after the load.
        assertEquals("http://127.0.0.1:30001/v.mp4?a=1&b=2", tv.uri);
        assertEquals("PLAYING", tv.state);
        Await paused = new Await();
        dlna.pause(paused.any());
        paused.get();
        Await state = new Await();
        dlna.getPlayState(state.as(MediaControl.PlayStateListener.class));
        // State and position are read back from the TV, so Paused and 125000 confirm that the
        // pause and the seek took effect there.
        assertEquals(MediaControl.PlayState.Paused, state.get());
        Await seek = new Await();
        dlna.seek(125000, seek.any());
        seek.get();
        Await position = new Await();
        dlna.getPosition(position.as(MediaControl.PositionListener.class));
        assertEquals(125000L, (long) (Long) position.get());
        Await volume = new Await();
        dlna.setVolume(0.35f, volume.any());
        volume.get();
        // The volume of 0.35 arrives at the TV as 35.
        assertEquals(35, tv.volume);
        Await stop = new Await();
        dlna.stop(stop.any());
        stop.get();
        assertEquals("STOPPED", tv.state);

        DialLaunchParams app = new DialLaunchParams();
        app.setId("Web Video Caster");
        Await launch = new Await();
        ((DIALService) device.getServiceByName("DIAL")).launchApp(app, "code=http://127.0.0.1:30001", launch.as(DialService.LaunchListener.class));
        assertNotNull(launch.get());
        // The TV records the launched app id and the launch parameter joined by one space.
        assertEquals("Web Video Caster code=http://127.0.0.1:30001", tv.launches.get(0));
    }
}
