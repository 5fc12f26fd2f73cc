package com.garvelin.cast.util.connectsdkhelper.control;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.media.VolumeProviderCompat;

import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.CastStateReset;
import com.garvelin.cast.webvideo.WebVideoCasterApplication;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.ReceiverClient;
import unnamed.HttpServerHelperTestKt;
import unnamed.MediaInfo;
import unnamed.ExplorerListAdapter;

/** The casting notification, its buttons, the media session and the doze monitor, from the app's session on the stand-in receiver TV. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReceiverClient tv;
    private CastSessionManager session;

    @Before
    public void pickTv() throws Exception {
        tv = new ReceiverClient(HttpServerHelperTestKt.appServer() + "/web-receiver-io/", "den-tv");
        SessionTest.resetSession();
        session = CastSessionManager.getInstance((WebVideoCasterApplication) app);
        rebind(session);
        SessionTest.pick("WebReceiverService");
        tv.start();
        SessionTest.await(session::isConnected);
    }

    @After
    public void stopTv() throws Exception {
        tv.stop();
        session.getDiscoveryManager().stop();
        CastStateReset.forgetSession = true;
    }

    /** The notification's classes keep the session they first see (the app has one); each test here makes its own. */
    private static void rebind(CastSessionManager session) throws Exception {
        set(MediaNotificationHelper.class, "playerController", session);
        // Robolectric keeps static fields from test to test, not the Android objects they hold
        for (String name : new String[]{"phoneStateReceiver", "wakeLock", "wifiLock", "currentNotification", "mediaSession", "volumeProvider"}) {
            set(MediaNotificationHelper.class, name, null);
        }
        set(MediaNotificationHelper.class, "serviceRunning", false);
        set(MediaNotificationHelper.class, "serviceStarting", false);
        set(DozeModeMonitor.class, "idleReceiver", null);
        set(DozeModeMonitor.class, "networkListener", null);
        for (Field f : new Field[]{MediaControlHelper.class.getDeclaredField("mediaHelper$delegate"), PlayingBroadcastReceiver.class.getDeclaredField("player$delegate")}) {
            f.setAccessible(true);
            Object lazy = f.get(null);
            if (((kotlin.Lazy<?>) lazy).isInitialized()) {
                Field value = lazy.getClass().getDeclaredField("_value");
                value.setAccessible(true);
                value.set(lazy, session);
            }
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object field(String name) throws Exception {
        Field f = MediaNotificationHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Waits for the TV to get the command (by name, or any text of it), then forgets what it got. */
    private void awaitCommand(String command) throws InterruptedException {
        SessionTest.await(() -> tv.commands.stream().anyMatch(c -> c.optString("cmd").equals(command) || c.toString().contains(command)));
        tv.commands.clear();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(367);
    }

    private boolean dozeMonitored() {
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
    }

    /** Stops playback and waits until the status check has let go of what it held (phone watch, locks, keep-alive). */
    private void stopAndAwaitTearDown() throws InterruptedException {
        session.getMediaControls().stop();
        SessionTest.await(() -> shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.intentFilter.hasAction("android.intent.action.PHONE_STATE")));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
    }

    @Test
    public void notificationFollowsPlaybackAndItsControlsReachTheTv() throws Exception {
        // A refresh while the player has no media drops a cached artwork (and does not fail)
        Method checkBitmap = MediaNotificationHelper.class.getDeclaredMethod("checkBitmap", Bitmap.class, MediaInfo.class);
        checkBitmap.setAccessible(true);
        assertNull(checkBitmap.invoke(null, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), null));

        session.playVideoStopping(new MediaInfo("http://127.0.0.1/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null), 5000, 60000, 0);
        SessionTest.await(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(MediaNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        SessionTest.await(() -> notification() != null && "Clip".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        assertTrue(java.util.Arrays.stream(notification().actions).anyMatch(a -> "Play or pause".contentEquals(a.title)));
        tv.commands.clear();

        // The notification's buttons
        broadcast("com.garvelin.cast.playtoggle");
        awaitCommand("pause");
        broadcast("com.garvelin.cast.play");
        awaitCommand("play");
        broadcast("com.garvelin.cast.forward");
        awaitCommand("positionSet");
        // The system's media controls: pause is pause, play is play
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) field("mediaSessionCallback");
        callback.onPause();
        awaitCommand("pause");
        callback.onPlay();
        awaitCommand("play");
        callback.onSeekTo(20000);
        awaitCommand("\"position\":20000");
        // Volume keys: the TV's 50 % is step 12 of 25, one step up sends 52 %
        ((VolumeProviderCompat) field("volumeProvider")).onAdjustVolume(1);
        awaitCommand("\"volume\":0.52");
        // Ringing pauses
        SessionTest.await(session::isPlaying);
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        awaitCommand("pause");

        SessionTest.await(this::dozeMonitored);
        broadcast("com.garvelin.cast.stop");
        awaitCommand("stop");
        SessionTest.await(() -> notification() == null && !dozeMonitored());
        assertTrue(shadowOf(app).getNextStoppedService() != null);
    }

    /** A file tapped in Files plays (the TV reports no position: the file has no start); the system's media controls pause and resume it, and the notification's play/pause button follows each. */
    @Test
    public void notificationButtonFollowsAPauseAndAResume() throws Exception {
        File file = new File(app.getCacheDir(), "a.mp4");
        Files.write(file.toPath(), new byte[10]);
        ((WebVideoCasterApplication) app).playVideo(ExplorerListAdapter.Companion.buildWebVideo(List.of(file), file, null));
        SessionTest.await(() -> shadowOf(app).peekNextStartedService() != null);
        ServiceController<MediaNotificationService> service = Robolectric.buildService(MediaNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        SessionTest.await(() -> notification() != null && playToggleIcon() == R.drawable.m);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) field("mediaSessionCallback");
        callback.onPause();
        SessionTest.await(() -> playToggleIcon() == R.drawable.o);
        callback.onPlay();
        SessionTest.await(() -> playToggleIcon() == R.drawable.m);
        stopAndAwaitTearDown();
        // As the system does once the service is stopped: its playback receiver goes
        service.destroy();
    }

    private int playToggleIcon() {
        return java.util.Arrays.stream(notification().actions).filter(a -> "Play or pause".contentEquals(a.title)).findFirst().get().getIcon().getResId();
    }

    /** The lock check answers without suspending when the serving check completes at once: the notification still starts. */
    @Test
    public void notificationStartsWhenTheLockCheckDoesNotSuspend() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            session.playVideoStopping(new MediaInfo("http://127.0.0.1/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null), 5000, 60000, 0);
            SessionTest.await(() -> shadowOf(app).peekNextStartedService() != null);
            stopAndAwaitTearDown();
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    /** A headset's media key reaches the TV through the manifest's media button receiver. */
    @Test
    public void mediaButtonsReachTheTv() throws Exception {
        session.playVideoStopping(new MediaInfo("http://127.0.0.1/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null), 5000, 60000, 0);
        SessionTest.await(() -> shadowOf(app).peekNextStartedService() != null && session.isPlaying());
        tv.commands.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        awaitCommand("pause");
        stopAndAwaitTearDown();
    }

    @Test
    public void slideshowPlaysTheNextImageAfterItsDelay() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref.slide.enabled", true).putInt("pref.slide.timeout", 2).commit();
        // two pictures of a folder in Files, the first tapped
        List<File> files = List.of(new File(app.getCacheDir(), "1.jpg"), new File(app.getCacheDir(), "2.jpg"));
        for (File file : files) Files.write(file.toPath(), new byte[1]);
        ((WebVideoCasterApplication) app).playVideo(ExplorerListAdapter.Companion.buildWebVideo(files, files.get(0), null));
        awaitCommand("1.jpg");
        long shown = System.currentTimeMillis();
        // 5 s of polling, then up to 5 s more
        SessionTest.await(() -> tv.commands.toString().contains("2.jpg") || System.currentTimeMillis() - shown > 4000);
        SessionTest.await(() -> tv.commands.toString().contains("2.jpg"));
        assertTrue(System.currentTimeMillis() - shown >= 4000);
    }
}
