package com.connectsdk.service;

import static org.junit.Assert.assertEquals;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebOsTv;
import unnamed.DiscoveryManager;
import unnamed.MediaInfo;
import unnamed.MediaPlayer;
import unnamed.ServiceError;
import unnamed.VolumeControl;

@RunWith(RobolectricTestRunner.class)
public class WebOsServiceTest {
    private final WebOsTv tv = new WebOsTv("Stand-in webOS TV");

    @After public void stop() {
        DiscoveryManager.getInstance().stop();
        tv.stop();
        System.setProperty("ssdp.address", "127.0.0.1:1900");
    }

    /** Found by the app's discovery, the TV pairs once; the service plays, pauses, seeks, sets the volume and stops over SSAP. */
    @Test public void discoverPairPlayPauseSeekVolumeStop() throws Exception {
        System.setProperty("ssdp.address", tv.start());
        System.setProperty("webos.port", String.valueOf(tv.getSocketPort()));
        SSDPDiscoveryProvider.SEARCH_INTERVAL = 300;
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.registerDeviceService(WebOSTVService.class, SSDPDiscoveryProvider.class);
        Await.until(() -> !manager.getAllDevices().isEmpty());
        WebOSTVService webos = (WebOSTVService) manager.getAllDevices().values().iterator().next().getServiceByName("webOS TV");
        webos.connect();
        Await.until(webos::isReady);
        assertEquals(DeviceService.PairingType.FIRST_SCREEN, webos.getPairingType());

        Await played = new Await();
        webos.playMedia(new MediaInfo("http://127.0.0.1:30001/v.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null),
                false, played.as(MediaPlayer.MediaLoadListener.class));
        played.get();
        assertEquals("http://127.0.0.1:30001/v.mp4", tv.media);
        Await paused = new Await();
        webos.pause(paused.any());
        paused.get();
        assertEquals("paused", tv.state);
        Await seek = new Await();
        webos.seek(90000, seek.any());
        seek.get();
        assertEquals(90000, tv.positionMs);
        Await volume = new Await();
        webos.setVolume(0.3f, volume.any());
        volume.get();
        Await read = new Await();
        webos.getVolume(read.as(VolumeControl.VolumeListener.class));
        // The volume is read back as a Float and compared within 0.001, since 0.3 may not come
        // back exactly.
        assertEquals(0.3f, (Float) read.get(), 0.001);
        Await stopped = new Await();
        webos.stop(stopped.any());
        stopped.get();
        assertEquals("stopped", tv.state);

        // A reconnect registers with the stored key, so the TV does not prompt again
        webos.onDisconnectInternal(false);
        webos.connect();
        Await.until(webos::isReady);
        assertEquals("register " + tv.keys.iterator().next(), tv.requests.get(tv.requests.size() - 1));
        Await unknown = new Await();
        webos.getPosition(unknown.as(unnamed.MediaControl.PositionListener.class));
        // After the reconnect no position is known, and the service answers a ServiceError with
        // code 503.
        assertEquals(503, ((ServiceError) unknown.get()).getCode());
    }
}
