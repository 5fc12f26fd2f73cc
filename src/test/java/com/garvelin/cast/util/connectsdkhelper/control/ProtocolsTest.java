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
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.CastStateReset;
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.GoogleCastService;
import com.garvelin.cast.webvideo.SplashActivity;
import com.garvelin.cast.webvideo.WebVideoCasterApplication;

import java.net.URI;
import java.util.Map;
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
import standin.RokuDevice;
import standin.TizenTv;
import standin.WebOsTv;
import unnamed.AppUtils;
import unnamed.ConnectableDevice;
import unnamed.MediaInfo;
import unnamed.NetworkState;
import unnamed.RemoteConfig;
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
        CastStateReset.forgetSession = true;
    }

    /** A DLNA TV that also answers DIAL is picked on the first screen, connects, plays a video, pauses, seeks, sets the volume and stops, all from the session. */
    @Test
    public void dlnaFromTheSession() throws Exception {
        DlnaTv tv = new DlnaTv("Den TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            discoverFromTheSession(DeviceType.DLNA, "DLNA", "DIAL");
            playFromTheSession(() -> tv.state, () -> tv.positionMs, () -> tv.volume);
        } finally {
            tv.stop();
        }
    }

    /**
     * A webOS TV picked on the first screen is sent the session's launch of the TV app over its socket (its DIAL is
     * another device at its address); for a user who never uses the TV app, picked again it connects itself and plays as above.
     */
    @Test
    public void webOsFromTheSession() throws Exception {
        WebOsTv tv = new WebOsTv("Hall TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            System.setProperty("webos.port", String.valueOf(tv.getSocketPort()));
            discoverFromTheSession(DeviceType.WebOSTV, "webOS TV", "DIAL");
            SessionTest.await(() -> tv.requests.stream().anyMatch(r -> r.startsWith("ssap://system.launcher/launch") && r.contains("com.garvelin.cast.webvideo")));
            ((WebVideoCasterApplication) RuntimeEnvironment.getApplication()).setTvAppPromptMode(NetworkState.PromptMode.NEVER);
            SessionTest.pick("webOS TV");
            playFromTheSession(() -> tv.state, () -> tv.positionMs, () -> tv.volume);
        } finally {
            System.clearProperty("webos.port");
            tv.stop();
        }
    }

    /** Once picked: connect, play, pause, seek, set the volume (unless the device has none: a null volume) and stop. */
    private void playFromTheSession(Supplier<String> state, LongSupplier position, IntSupplier volume) throws Exception {
        SessionTest.await(session::isConnected);
        session.playVideoStopping(clip, 0, 60000, 0);
        SessionTest.await(() -> state.get().equalsIgnoreCase("playing"));
        session.getMediaControls().pause();
        SessionTest.await(() -> state.get().toLowerCase().startsWith("paused"));
        session.seekTo(20000, null);
        SessionTest.await(() -> position.getAsLong() == 20000);
        if (volume != null) {
            session.setVolumePercent(40, null);
            SessionTest.await(() -> volume.getAsInt() == 40);
        }
        session.getMediaControls().stop();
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
            discoverFromTheSession(DeviceType.Chromecast, "Chromecast");
            playFromTheSession(() -> tv.state.replace("IDLE", "stopped"), () -> tv.positionMs, () -> (int) Math.round(tv.volume * 100));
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
            discoverFromTheSession(DeviceType.DLNA, "DLNA", "DIAL");
            SessionTest.await(session::isConnected);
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
            discoverFromTheSession(DeviceType.DLNA, "DLNA", "DIAL");
            SessionTest.await(session::isConnected);
            session.playVideoStopping(clip, 0, 60000, 0);
            SessionTest.await(() -> tv.state.equals("PLAYING"));
            session.getMediaControls().pause();
            SessionTest.await(() -> tv.state.equals("PAUSED_PLAYBACK"));
            session.seekTo(40000, null);
            SessionTest.await(() -> tv.positionMs == 40000);
            session.getMediaControls().jumpBack();
            System.gc(); // the jump back waits for the position: its listener outlives a collection
            SessionTest.await(() -> tv.positionMs == 33000);
        } finally {
            tv.stop();
        }
    }

    /** An Apple TV is found over mDNS, connected (authorized by its /server-info), plays, pauses, seeks and stops; AirPlay video has no volume. */
    @Test
    public void airPlayFromTheSession() throws Exception {
        try (AirPlayTv tv = new AirPlayTv("Den Apple TV")) {
            discoverFromTheSession(DeviceType.AppleTV, "AirPlay");
            playFromTheSession(() -> tv.state, () -> tv.positionMs, null);
            assertEquals("AppleTV5,3", session.getDiscoveryManager().getAllDevices().values().stream().map(d -> d.getServiceByName("AirPlay"))
                    .filter(s -> s != null).findFirst().get().getServiceDescription().getModelName());
            assertEquals(0.0, tv.startPosition, 0);
            assertTrue(((AirPlayService) session.getMediaPlayer()).isAuthorized());
            assertNull(session.getVolumeControl());
        }
    }

    /** A Netcast TV picked on the first screen: its pairing dialog asks for the key the TV shows; a wrong key is refused, picked again the TV's key connects, and its renderer plays. */
    @Test
    public void netcastPairsWithTheKeyTheTvShowsThenPlays() throws Exception {
        NetcastTv tv = new NetcastTv("Den TV");
        try {
            System.setProperty("ssdp.address", tv.start());
            System.setProperty("netcast.port", String.valueOf(tv.udapPort()));
            discoverFromTheSession(DeviceType.NetCastTV, "Netcast TV", "DLNA");
            AlertDialog first = enterPin(null, () -> "0" + tv.key);
            SessionTest.await(() -> tv.udap.requests.size() == 2);
            assertFalse(session.isConnected());
            SessionTest.pick("Netcast TV");
            enterPin(first, () -> tv.key);
            playFromTheSession(() -> tv.state, () -> tv.positionMs, () -> tv.volume);
            assertEquals(4, tv.udap.requests.size());
            assertTrue(tv.udap.requests.get(3).body.contains("<name>hello</name><value>" + tv.key + "</value>"));
        } finally {
            System.clearProperty("netcast.port");
            tv.stop();
        }
    }

    /** Waits for the session's PIN dialog after `previous`, types the key (read once the TV shows it) and presses OK. */
    private static AlertDialog enterPin(AlertDialog previous, Supplier<String> key) throws Exception {
        SessionTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(key.get());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Starts the session with the protocol enabled; once all the services are found, picks the device with the first on the first screen. */
    private void discoverFromTheSession(DeviceType type, String... serviceNames) throws Exception {
        SSDPDiscoveryProvider.SEARCH_INTERVAL = 200;
        SessionTest.resetSession();
        session = CastSessionManager.getInstance((WebVideoCasterApplication) RuntimeEnvironment.getApplication());
        session.setProtocolEnabled(type, true);
        SessionTest.pick(serviceNames);
    }

    /** A Roku found by SSDP and picked on the first screen is offered the app's channel; taken, the video plays through the channel. */
    @Test
    public void rokuIsOfferedItsChannelAndPlaysThroughIt() throws Exception {
        RokuDevice roku = new RokuDevice(Map.of("dev", "Caster"));
        try {
            System.setProperty("ssdp.address", roku.start());
            RuntimeEnvironment.getApplication().getSharedPreferences(RemoteConfig.PREFERENCES, 0).edit().putString("roku_channel_id", "dev").commit();
            discoverFromTheSession(DeviceType.Roku, "Roku Legacy", "Roku Channel");
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(RuntimeEnvironment.getApplication().getString(com.air.caster.R.string.roku_channel_prompt_title), shadowOf(prompt).getTitle().toString());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            SessionTest.await(session::isConnected);
            session.playVideoStopping(clip, 0, 60000, 0);
            SessionTest.await(() -> roku.requests.stream().anyMatch(r -> r.startsWith("POST /launch/dev?") && r.contains("clip.mp4")));
        } finally {
            roku.stop();
        }
    }

    /** The first screen's device types turn a protocol's discovery on and off in the session. */
    @Test
    public void theFirstScreenTurnsADeviceTypeOnAndOff() throws Exception {
        SessionTest.resetSession();
        session = CastSessionManager.getInstance((WebVideoCasterApplication) RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("intro_shown", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(com.air.caster.R.id.device_types).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int appleTv = DeviceType.getAll().stream().filter(t -> !t.isAlwaysOn()).collect(java.util.stream.Collectors.toList()).indexOf(DeviceType.AppleTV);
        shadowOf(dialog).clickOnItem(appleTv);
        assertTrue(DeviceType.AppleTV.isEnabled());
        assertTrue(session.getDiscoveryManager().getProviders().stream().anyMatch(p -> p instanceof ZeroconfDiscoveryProvider));
        shadowOf(dialog).clickOnItem(appleTv);
        assertFalse(DeviceType.AppleTV.isEnabled());
        assertFalse(session.getDiscoveryManager().getProviders().stream().anyMatch(p -> p instanceof ZeroconfDiscoveryProvider));
    }
}
