/*
 * Drives the singleton CastSessionManager, built as the app's start builds it, against a
 * ReceiverClient polling the app server's web-receiver path, and against devices made by hand for
 * format checks, a play failure and a Roku stop. Each test starts from a new session whose
 * listener is a dynamic proxy that writes every callback into events as a string. await steps
 * Robolectric's main looper while background work catches up. pick works the first screen's
 * picker, and pickTv adds starting the receiver and waiting for the connection. Teardown waits for
 * the last background service registration before stopping discovery.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.preference.PreferenceManager;


import com.air.caster.R;
import com.garvelin.cast.webvideo.SplashActivity;
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.CastStateReset;
import com.garvelin.cast.webvideo.WebVideoCasterApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ReceiverClient;
import standin.RokuDevice;
import unnamed.AppUtils;
import unnamed.ConnectableDevice;
import unnamed.DiscoveryManager;
import unnamed.ServiceDescription;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.config.ServiceConfig;
import unnamed.HttpServerHelperTestKt;
import unnamed.MediaInfo;
import unnamed.MediaPlayer;

/** The cast session from the app's start against a stand-in TV on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Each entry is a callback name, with its argument appended when there is exactly one; the
     * list is copy-on-write so await can read it while callbacks append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ReceiverClient tv;
    private CastSessionManager session;

    @Before
    public void startTv() throws Exception {
        // Created here but not started: pickTv starts it after the pick, and tests that never pick
        // leave it unstarted.
        tv = new ReceiverClient(HttpServerHelperTestKt.appServer() + "/web-receiver-io/", "den-tv");
        session = newSession();
    }

    @After
    public void stopTv() throws Exception {
        // The session registers its services in the background, the TV-app receiver among the last: none may outlive the test.
        await(() -> session.getDiscoveryManager().getAllDevices().values().stream().anyMatch(d -> d.getServiceByName("TVAppReceiverService") != null));
        tv.stop();
        session.getDiscoveryManager().stop();
        // The same flag ProtocolsTest's teardown sets after each test.
        CastStateReset.forgetSession = true;
    }

    /** The commands the receiver got, by name. */
    private List<String> received() {
        // The list is rebuilt on every call, so an await sees commands that arrive between passes.
        List<String> names = new ArrayList<>();
        // optString does not throw on a command lacking cmd, so one such entry cannot make an
        // await fail.
        for (JSONObject command : tv.commands) names.add(command.optString("cmd"));
        return names;
    }

    /** The session as the app's start makes it (one per process: the last one is dropped first). */
    private CastSessionManager newSession() throws Exception {
        // INSTANCE is cleared first so getInstance does not hand back the earlier test's session
        // and its old listener.
        resetSession();
        CastSessionManager s = CastSessionManager.getInstance((WebVideoCasterApplication) RuntimeEnvironment.getApplication());
        // The proxy answers every CastEventListener method, so callbacks are recorded without
        // implementing each one.
        s.addListener((CastEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CastEventListener.class},
                (proxy, method, args) -> {
                    // equals answers by identity, so the session can match this listener, and
                    // other Object methods return 0, which serves as hashCode.
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
                    // Example: onPlayStateChanged with Paused is stored as "onPlayStateChanged
                    // Paused", the exact string the tests await; a call with no arguments or
                    // several keeps only its name.
                    events.add(method.getName() + (args != null && args.length == 1 ? " " + args[0] : ""));
                    return null;
                }));
        return s;
    }

    /**
     * Package-visible so ProtocolsTest and SessionExample reset the same singleton.
     */
    static void resetSession() throws Exception {
        // Reflection is the only way shown to clear the private static field, so this breaks if
        // the field is renamed.
        Field instance = CastSessionManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // The first null is the target, which is ignored because the field is static.
        instance.set(null, null);
    }

    /**
     * Polls up to 300 times, each pass sleeping 50 ms and then advancing the main looper's clock
     * by 50 ms, so a wait lasts at most about 15 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Without idling, work posted to Robolectric's paused main looper would never run, and
            // delayed callbacks would never come due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        // The condition is checked once more after the loop, so one met on the last pass still
        // passes, and a timeout becomes a test failure.
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the first screen's device picker and, once discovery has found all the services, picks the device with the first; returns that screen. */
    public static SplashActivity pick(String... serviceNames) throws InterruptedException {
        // The flag is committed before the activity is built, so it is already set while the
        // activity sets up.
        PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication()).edit().putBoolean("intro_shown", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.cast_devices).performClick();
        // The latest dialog is the picker that the click just opened.
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Collection<ConnectableDevice> devices = DiscoveryManager.getInstance().getAllDevices().values();
        // Waits until the picker has a row for each discovered device and every named service has
        // been found, so the index computed below points at a real row.
        await(() -> picker.getListView().getCount() == devices.size()
                && Arrays.stream(serviceNames).allMatch(name -> devices.stream().anyMatch(d -> d.getServiceByName(name) != null)));
        // The picker lists the devices in the discovery's order.
        shadowOf(picker).clickOnItem(new ArrayList<>(devices).indexOf(devices.stream().filter(d -> d.getServiceByName(serviceNames[0]) != null).findFirst().get()));
        // The screen is returned so a caller can send key events to it, as the volume-key check
        // does.
        return splash;
    }

    /** Picks the web receiver in the device picker of the first screen; the TV's page then polls. */
    private SplashActivity pickTv() throws InterruptedException {
        SplashActivity firstScreen = pick("WebReceiverService");
        // The client starts after the pick, and the connection is then awaited.
        tv.start();
        await(session::isConnected);
        return firstScreen;
    }

    /**
     * Every clip is VIDEO with the video/mp4 mime type whatever the URL's extension, so the .avi
     * case differs only in its URL.
     */
    private static MediaInfo video(String url) {
        return new MediaInfo(url, "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null);
    }

    @Test
    public void appStartDiscoversAndThePickerConnects() throws Exception {
        // At app start Roku discovery is on and DLNA is off.
        assertTrue(DeviceType.getEnabledTypes().contains(DeviceType.Roku));
        assertFalse(DeviceType.getEnabledTypes().contains(DeviceType.DLNA));
        pickTv();
        assertTrue(events.contains("onConnected"));
        assertTrue(session.isWebReceiverConnected());
        // Enabling a protocol while connected shows in the enabled set at once.
        session.setProtocolEnabled(DeviceType.DLNA, true);
        assertTrue(DeviceType.getEnabledTypes().contains(DeviceType.DLNA));
    }

    @Test
    public void playControlsAndVolumeReachTheTvAndItsStateComesBack() throws Exception {
        SplashActivity firstScreen = pickTv();
        // Example: playback starts at 5000 ms of a 60000 ms clip, and the loadMedia command is
        // checked below for position 5000.
        session.playVideoStopping(video("http://127.0.0.1/clip.mp4"), 5000, 60000, 0);
        await(() -> received().contains("loadMedia") && events.contains("onPlayStateChanged Playing"));
        JSONObject load = tv.commands.stream().filter(c -> c.optString("cmd").equals("loadMedia")).findFirst().get();
        assertTrue(load.toString(), load.toString().contains("clip.mp4") && load.optLong("position") == 5000);
        // The event text is the MediaInfo's own toString.
        assertTrue(events.contains("onPlaySuccess MediaInfo{type=VIDEO, url='http://127.0.0.1/clip.mp4', mimeType='video/mp4'}"));

        session.getMediaControls().pause();
        await(() -> events.contains("onPlayStateChanged Paused"));
        session.seekTo(20000, null);
        // Seek and volume are sent without callbacks, and their commands are checked together once
        // volumeSet arrives.
        session.setVolumePercent(40, null);
        // the TV takes the level, then reports it back
        await(() -> received().contains("volumeSet") && Math.abs(session.getVolumeLevel() - 0.4f) < 0.001);
        assertTrue(received().toString(), received().containsAll(List.of("pause", "positionSet")));
        assertEquals(0.4f, session.getVolumeLevel(), 0.001);
        // The first screen's volume key goes to the session.
        assertTrue(firstScreen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Example: starting from 0.4, one volume-up press must send a volumeSet above 0.41.
        await(() -> tv.commands.stream().anyMatch(c -> c.optString("cmd").equals("volumeSet") && c.optDouble("volume") > 0.41));
    }

    @Test
    public void subtitleIsAppliedLiveAndRemoved() throws Exception {
        pickTv();
        session.playVideoStopping(video("http://127.0.0.1/clip.mp4"), 0, 60000, 0);
        // Waits for the media info and active media as well as loadMedia before subtitles are
        // changed.
        await(() -> received().contains("loadMedia") && session.getMediaInfo2() != null && session.isMediaActive());
        session.applySubtitleUrl(RuntimeEnvironment.getApplication(), "English", "http://127.0.0.1/subtitle/en.vtt");
        // Checked right away, with no await, so the session's media info takes the label before
        // the command reaches the TV.
        assertEquals("English", session.getMediaInfo2().getSubtitle().getLabel());
        await(() -> received().contains("subtitlesSet"));
        session.removeSubtitles();
        // Removal likewise clears the subtitle on the media info at once; the stop command is
        // awaited after.
        assertEquals(null, session.getMediaInfo2().getSubtitle());
        await(() -> received().contains("subtitlesStop"));
    }

    @Test
    public void lastDeviceIsReconnectedAtTheNextStartAndDisconnectClears() throws Exception {
        pickTv();
        String id = session.getDevice().getId();
        // The connected device's id is stored under the last-device key.
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication()).getString("connectsdkhelper.lastdevice", null));
        // Stopping discovery stands in for the app going away, while the stored id stays in
        // preferences.
        session.getDiscoveryManager().stop();

        // The new session reconnects on its own without a pick, as at the next app start.
        session = newSession();
        await(session::isConnected);
        assertEquals(id, session.getDevice().getId());

        session.disconnectDevice();
        assertFalse(session.isConnected());
        assertTrue(events.stream().anyMatch(e -> e.startsWith("onDisconnected")));
        // Disconnecting clears the stored id, so the next start would not reconnect.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(AppUtils.getApplication()).getString("connectsdkhelper.lastdevice", null));
    }

    @Test
    public void unsupportedFormatsAndAPlayFailure() throws Exception {
        assertTrue(DeviceType.Roku.supportsFormat("M3U8"));
        assertFalse(DeviceType.DLNA.supportsFormat("m3u8"));
        assertFalse(DeviceType.Roku.supportsFormat("avi"));
        // a service without a description is no Samsung TV (and the check does not fail)
        ConnectableDevice bare = new ConnectableDevice(new ServiceDescription("Bare", "bare-1", "127.0.0.3"));
        bare.addService(new SessionTv(null, new ServiceConfig("bare-1")));
        assertFalse(session.isSamsungDevice(bare));

        ConnectableDevice tv = new ConnectableDevice(new ServiceDescription("SessionTv", "tv-1", "127.0.0.2"));
        tv.addService(new SessionTv(new ServiceDescription("SessionTv", "tv-1", "127.0.0.2"), new ServiceConfig("tv-1")));
        session.connectDevice(tv, null, true);
        await(session::isConnected);
        List<Object[]> failures = new CopyOnWriteArrayList<>();
        // A second listener, added after connecting, collects only onPlayFailure arguments;
        // identity equals keeps it distinct from the first.
        session.addListener((CastEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CastEventListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onPlayFailure")) failures.add(args);
                    return method.getDeclaringClass() == Object.class && method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        // The .avi URL is played with 3 as the last argument.
        session.playVideoStopping(video("http://127.0.0.1/clip.avi"), 0, 60000, 3);
        await(() -> !failures.isEmpty());
        // Argument 3 of the failure is 415, the HTTP status for an unsupported media type, and
        // argument 6 echoes the 3 passed to playVideoStopping.
        assertEquals(415, failures.get(0)[3]);
        assertEquals(3, failures.get(0)[6]);
    }

    /** The session's stop reaches a Roku as its channel's stop. */
    @Test
    public void aRokuStopsFromTheSession() throws Exception {
        RokuDevice roku = new RokuDevice(new LinkedHashMap<>());
        ServiceDescription sd = new ServiceDescription("Roku Legacy", "roku-1", "127.0.0.1");
        roku.start();
        // The port is known only after start, so the description gets it afterwards.
        sd.setPort(roku.httpPort());
        try {
            ConnectableDevice device = new ConnectableDevice(sd);
            device.addService(new RokuService(sd, new ServiceConfig("roku-1")));
            session.connectDevice(device, null, true);
            await(session::isConnected);
            session.getMediaControls().stop();
            // The whole request line, path and query must match exactly.
            await(() -> roku.requests.contains("POST /input/15985?t=v&a=sto"));
        } finally {
            roku.stop();
        }
    }

    @Test
    public void aReceiverLostMidPlayIsTold() throws Exception {
        pickTv();
        session.playVideoStopping(video("http://127.0.0.1/clip.mp4"), 0, 60000, 0);
        await(() -> received().contains("loadMedia") && session.getMediaInfo2() != null);
        tv.stop();
        // After the client stops polling, a disconnect message is posted to the receiver endpoint.
        tv.post("disconnect", "");
        await(() -> !session.isConnected());
        // events is the assertion message, so a failure shows every callback seen.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("onConnectionFailed")));
    }
}
