package com.garvelin.cast.util.connectsdkhelper.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DeviceService;
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.GoogleCastService;
import com.garvelin.cast.webvideo.SplashActivity;
import com.garvelin.cast.webvideo.WebVideoCasterApplication;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AirPlayTv;
import standin.CastTv;
import standin.DlnaTv;
import standin.NetcastTv;
import standin.TizenTv;
import standin.WebOsTv;
import unnamed.AppUtils;
import unnamed.ConnectableDevice;
import unnamed.MediaInfo;
import unnamed.ServiceDescription;
import unnamed.TizenLauncher;

/** The other devices from the app's cast session, against the loopback TVs of stubs/standin. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {
    private final MediaInfo clip = new MediaInfo("http://127.0.0.1:30001/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null);
    private CastSessionManager session;

    @After
    public void stop() throws Exception {
        if (session != null) session.getDiscoveryManager().stop();
        System.setProperty("ssdp.address", "127.0.0.1:1900");
        SSDPDiscoveryProvider.SEARCH_INTERVAL = 10000;
        SessionTest.resetSession();
    }

    /** A DLNA TV is discovered, connected, plays a video, pauses, seeks, sets the volume and stops, all from the session. */
    @Test
    public void dlnaFromTheSession() throws Exception {
        DlnaTv tv = new DlnaTv("Den TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            playFromTheSession(DeviceType2.DLNA, "DLNA", () -> tv.state, () -> tv.positionMs, () -> tv.volume);
        } finally {
            tv.stop();
        }
    }

    /** The same from the session on a webOS TV, over its socket. */
    @Test
    public void webOsFromTheSession() throws Exception {
        WebOsTv tv = new WebOsTv("Hall TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            System.setProperty("webos.port", String.valueOf(tv.getSocketPort()));
            playFromTheSession(DeviceType2.WebOSTV, "webOS TV", () -> tv.state, () -> tv.positionMs, () -> tv.volume);
        } finally {
            System.clearProperty("webos.port");
            tv.stop();
        }
    }

    /** Discover, connect, play, pause, seek, set the volume (unless the device has none: a null volume) and stop. */
    private void playFromTheSession(DeviceType2 type, String serviceName, Supplier<String> state, LongSupplier position, IntSupplier volume) throws Exception {
        connectFromTheSession(type, serviceName);
        session.playVideoStopping(clip, 0, 60000, 0);
        SessionTest.await(() -> state.get().equalsIgnoreCase("playing"));
        session.getSubtitleHelper().pause();
        SessionTest.await(() -> state.get().toLowerCase().startsWith("paused"));
        session.seekTo(20000, null);
        SessionTest.await(() -> position.getAsLong() == 20000);
        if (volume != null) {
            session.setVolumePercent(40, null);
            SessionTest.await(() -> volume.getAsInt() == 40);
        }
        session.getSubtitleHelper().stop();
        SessionTest.await(() -> state.get().equalsIgnoreCase("stopped"));
    }

    /** The launcher registers (storing the key the TV gives), launches, and registers with that key next time. */
    @Test
    public void webOsLaunchStoresAndReusesTheClientKey() throws Exception {
        WebOsTv tv = new WebOsTv("TV");
        tv.start();
        AtomicInteger launched = new AtomicInteger();
        WebOsClient.ConnectionCallback callback = new WebOsClient.ConnectionCallback() {
            @Override public void onFailure() { launched.addAndGet(100); }
            @Override public void success() { launched.incrementAndGet(); }
        };
        URI uri = new URI("ws://127.0.0.1:" + tv.getSocketPort());
        try {
            new WebOsClient(uri, "com.garvelin.cast.webvideo", "http://127.0.0.1:30001", "tv1", callback).connect();
            SessionTest.await(() -> launched.get() == 1);
            String key = PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication()).getString("lg_websocket_client_key_tv1", null);
            assertEquals(tv.keys.iterator().next(), key);
            new WebOsClient(uri, "com.garvelin.cast.webvideo", "http://127.0.0.1:30001", "tv1", callback).connect();
            SessionTest.await(() -> launched.get() == 2);
            assertEquals("register " + key, tv.requests.get(tv.requests.size() - 2));
            assertTrue(tv.requests.get(tv.requests.size() - 1).contains("\"address\":\"http:\\/\\/127.0.0.1:30001\""));
        } finally {
            tv.stop();
        }
    }

    /** A 404 on launch installs the app with PUT; the channel's keep-alive outlives a second connect message. */
    @Test
    public void tizenLaunchesWithPutAfterA404AndKeepsTheChannelAlive() throws Exception {
        try (TizenTv tv = new TizenTv()) {
            System.setProperty("tizen.port", String.valueOf(tv.restPort()));
            System.setProperty("tizen.socket.port", String.valueOf(tv.socketPort()));
            TizenLauncher.launch(new ConnectableDevice(new ServiceDescription("DIAL", "u", "127.0.0.1")), "http://127.0.0.1:30001");
            SessionTest.await(() -> tv.messages.size() >= 1);
            assertEquals("POST PUT", tv.rest.requests.get(0).method + " " + tv.rest.requests.get(1).method);
            assertTrue(tv.installed);
            assertEquals("/api/v2/channels/com.garvelin.cast.webvideo", tv.channels.get(0));
            assertTrue(tv.messages.get(0).contains("\"address\":\"http://127.0.0.1:30001\""));
            tv.sayConnectedAgain();
            int count = tv.messages.size();
            SessionTest.await(() -> tv.messages.size() > count);
        }
    }

    /** The stand-in's cast route becomes a Chromecast device; connecting starts its receiver app, whose session plays from the session. */
    @Test
    public void chromecastFromTheSession() throws Exception {
        try (CastTv tv = new CastTv("Hall")) {
            System.setProperty("cast.devices", tv.address());
            playFromTheSession(DeviceType2.Chromecast, "Chromecast", () -> tv.state.replace("IDLE", "stopped"), () -> tv.positionMs, () -> (int) Math.round(tv.volume * 100));
            GoogleCastService cast = (GoogleCastService) session.getMediaPlayer();
            assertEquals("Hall", cast.getServiceDescription().getFriendlyName());
            assertEquals(1, tv.running.size());
            assertTrue(cast.getSession().isConnected());
        } finally {
            System.clearProperty("cast.devices");
        }
    }

    /** A DLNA TV can't start at a position: the session seeks there once the TV plays and tells its position. */
    @Test
    public void dlnaResumesAtTheStartPosition() throws Exception {
        DlnaTv tv = new DlnaTv("Den TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            connectFromTheSession(DeviceType2.DLNA, "DLNA");
            session.playVideoStopping(clip, 30000, 60000, 0);
            SessionTest.await(() -> tv.positionMs == 30000);
        } finally {
            tv.stop();
        }
    }

    /** The jump back goes back the rewind setting's seconds, not the forward step's. */
    @Test
    public void jumpBackUsesTheRewindSeconds() throws Exception {
        DlnaTv tv = new DlnaTv("Den TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("pref_rewind_seconds", 7).putInt("pref_forward_seconds", 25).commit();
            connectFromTheSession(DeviceType2.DLNA, "DLNA");
            session.playVideoStopping(clip, 0, 60000, 0);
            SessionTest.await(() -> tv.state.equals("PLAYING"));
            session.getSubtitleHelper().pause();
            SessionTest.await(() -> tv.state.equals("PAUSED_PLAYBACK"));
            session.seekTo(40000, null);
            SessionTest.await(() -> tv.positionMs == 40000);
            session.getSubtitleHelper().jumpBack();
            SessionTest.await(() -> tv.positionMs == 33000);
        } finally {
            tv.stop();
        }
    }

    /** An Apple TV is found over mDNS, connected (authorized by its /server-info), plays, pauses, seeks and stops; AirPlay video has no volume. */
    @Test
    public void airPlayFromTheSession() throws Exception {
        try (AirPlayTv tv = new AirPlayTv("Den Apple TV")) {
            playFromTheSession(DeviceType2.AppleTV, "AirPlay", () -> tv.state, () -> tv.positionMs, null);
            assertEquals("AppleTV5,3", session.getDiscoveryManager().getAllDevices().values().stream().map(d -> d.getServiceByName("AirPlay"))
                    .filter(s -> s != null).findFirst().get().getServiceDescription().getModelName());
            assertEquals(0.0, tv.startPosition, 0);
            assertTrue(((AirPlayService) session.getMediaPlayer()).isAuthorized());
            assertNull(session.getVolumeControl());
        }
    }

    /** A Netcast TV from the session: the first screen's pairing dialog asks for the key the TV shows; a wrong key is refused, the TV's key connects. */
    @Test
    public void netcastPairsWithTheKeyTheTvShows() throws Exception {
        NetcastTv tv = new NetcastTv("Den TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            System.setProperty("netcast.port", String.valueOf(tv.udapPort()));
            ConnectableDevice device = discoverFromTheSession(DeviceType2.NetCastTV, "Netcast TV");
            // The first screen hosts the session's pairing dialog.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("intro_shown", true).commit();
            Robolectric.buildActivity(SplashActivity.class).setup();
            session.connectDevice(device, null, true);
            AlertDialog first = enterPin(null, () -> "0" + tv.key);
            SessionTest.await(() -> tv.udap.requests.size() == 2);
            assertFalse(session.isConnected());
            session.connectDevice(device, null, true);
            enterPin(first, () -> tv.key);
            SessionTest.await(session::isConnected);
            assertEquals(4, tv.udap.requests.size());
            assertTrue(tv.udap.requests.get(3).body.contains("<name>hello</name><value>" + tv.key + "</value>"));
        } finally {
            System.clearProperty("netcast.port");
            tv.stop();
        }
    }

    /** Waits for the session's PIN dialog after `previous`, types the key (read once the TV shows it) and presses OK. */
    private static AlertDialog enterPin(AlertDialog previous, Supplier<String> key) throws Exception {
        SessionTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(key.get());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Discovers the service from the session and connects it. */
    private void connectFromTheSession(DeviceType2 type, String serviceName) throws Exception {
        ConnectableDevice device = discoverFromTheSession(type, serviceName);
        session.connectDevice(device, null, true);
        SessionTest.await(session::isConnected);
    }

    /** Starts the session with the protocol enabled; the discovered service comes alone on a device of its own. */
    private ConnectableDevice discoverFromTheSession(DeviceType2 type, String serviceName) throws Exception {
        SSDPDiscoveryProvider.SEARCH_INTERVAL = 200;
        SessionTest.resetSession();
        session = CastSessionManager.getInstance((WebVideoCasterApplication) RuntimeEnvironment.getApplication());
        session.setProtocolEnabled(type, true);
        SessionTest.await(() -> session.getDiscoveryManager().getAllDevices().values().stream().anyMatch(d -> d.getServiceByName(serviceName) != null));
        DeviceService service = session.getDiscoveryManager().getAllDevices().values().stream().filter(d -> d.getServiceByName(serviceName) != null).findFirst().get().getServiceByName(serviceName);
        // The app's own receivers and other services share the loopback device: this service alone is connected here.
        ConnectableDevice device = new ConnectableDevice(service.getServiceDescription());
        device.addService(service);
        return device;
    }

    /** The first screen's device types turn a protocol's discovery on and off in the session. */
    @Test
    public void theFirstScreenTurnsADeviceTypeOnAndOff() throws Exception {
        SessionTest.resetSession();
        session = CastSessionManager.getInstance((WebVideoCasterApplication) RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("intro_shown", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(com.air.caster.R.id.device_types).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int appleTv = DeviceType2.getAll().stream().filter(t -> !t.isAlwaysOn()).collect(java.util.stream.Collectors.toList()).indexOf(DeviceType2.AppleTV);
        shadowOf(dialog).clickOnItem(appleTv);
        assertTrue(DeviceType2.AppleTV.isEnabled());
        assertTrue(session.getDiscoveryManager().getProviders().stream().anyMatch(p -> p instanceof ZeroconfDiscoveryProvider));
        shadowOf(dialog).clickOnItem(appleTv);
        assertFalse(DeviceType2.AppleTV.isEnabled());
        assertFalse(session.getDiscoveryManager().getProviders().stream().anyMatch(p -> p instanceof ZeroconfDiscoveryProvider));
    }
}
