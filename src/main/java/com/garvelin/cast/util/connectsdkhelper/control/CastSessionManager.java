/*
 * Keeps one process-wide cast session. It starts device discovery, connects to a chosen
 * ConnectableDevice, and picks which of that device's services acts as player, control and volume
 * control. Device callbacks become state held in fields and events sent to the registered
 * CastEventListener set. Play state arrives through DefaultPlayStateListener, either by
 * subscription or by PollTask polling, and drives the mini controller and MediaNotificationHelper.
 * Position, duration and media info requests go through PublishSubjects that batch callers into
 * one device call. Most mutations assert the UI thread, and onActivityResumed and onActivityPaused
 * must be called in pairs because activityCount decides discovery pausing and poll intervals.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.TVAppRceiverDiscoveryProvider;
import com.connectsdk.discovery.provider.WebReceiverDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuChannelService;
import com.connectsdk.service.RokuServiceBase;
import com.connectsdk.service.TVAppReceiverService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.WebReceiverService;
import com.garvelin.android.utils.widgets.CheckableImageButton;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.ui.ImageController;
import com.garvelin.cast.util.connectsdkhelper.ui.MiniController;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity;
import com.garvelin.utils.ads.BaseAdActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import unnamed.ActivityUtils;
import unnamed.AlertHelper;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.ApplicationInformationInterface;
import unnamed.ConnectableDevice;
import unnamed.MediaInfo;
import unnamed.MediaInfo.MediaType;
import unnamed.MediaPlayer;
import unnamed.ChoiceDialog;
import unnamed.CookieUtils;
import unnamed.DiscoveryManager;
import unnamed.DeviceListener;
import unnamed.DevicePicker;
import unnamed.DialLaunchParams;
import unnamed.DialLaunchResult;
import unnamed.DialService;
import unnamed.DiscoveryListener;
import unnamed.DozeSettings;
import unnamed.ImageCastTracker;
import unnamed.ImageProxy;
import unnamed.LocalMediaControl;
import unnamed.MediaInfoError;
import unnamed.SubtitleTrack;
import unnamed.MediaUtils;
import unnamed.NetworkState;
import unnamed.PairingController;
import unnamed.PairingDialog;
import unnamed.MediaControl;
import unnamed.MediaControl.PlayState;
import unnamed.PlaylistMedia;
import unnamed.ResponseHelper;
import unnamed.ResponseListener;
import unnamed.ServiceError;
import unnamed.ServiceDescription;
import unnamed.StreamUtils;
import unnamed.SubtitleFetcher;
import unnamed.SubtitleInfo;
import unnamed.SubtitleSession;
import unnamed.TizenLauncher;
import unnamed.TizenSettings;
import unnamed.VolumeControl;
import unnamed.WebReceiverLauncher;

/**
 * Reached through getInstance; the private constructor runs initialize, so discovery starts when
 * the first caller asks for the instance. Device-derived caches (mediaPlayer, mediaControl,
 * playStateListener, mediaInfoListener, lastPlayStatus) are cleared in onDeviceDisconnected, so
 * any new per-device state added here needs clearing there too, or it leaks into the next
 * connection.
 */
public class CastSessionManager {
    /**
     * TAG used by logging to identify the source of the log
     */
    static final String TAG;
    /**
     * UTC time zone
     */
    private static final TimeZone UTC_ZONE;

    /**
     * The single instance
     */
    private static CastSessionManager INSTANCE;

    /**
     * Dialog for choosing a device
     */
    Dialog deviceChooserDialog;
    /**
     * The position request subscription
     */
    private Disposable positionDisposable;
    /**
     * The duration request subscription
     */
    private Disposable durationDisposable;
    /**
     * The media info request subscription
     */
    private Disposable mediaInfoDisposable;
    /**
     * The media info listener
     */
    private MediaInfoListener mediaInfoListener;
    /**
     * The subscribed play state listener
     */
    private DefaultPlayStateListener playStateListener;
    /**
     * Listens to the connection events of devices
     */
    private final DeviceEventListener deviceListener = new DeviceEventListener();
    /**
     * Value of the "korzEnabled" flag reported by the receiver
     */
    private boolean korzEnabled = false;
    /**
     * Discovery manager for finding devices
     */
    DiscoveryManager discoveryManager = null;
    /**
     * Current media information
     */
    private MediaInfo mediaInfo = null;
    /**
     * The connected device
     */
    private ConnectableDevice connectedDevice = null;
    /**
     * Control for the player on the connected device
     */
    private MediaControl mediaControl = null;
    /**
     * Player on the connected device
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Reference to the button to choose a device.
     */
    private CheckableImageButton pickerButton = null;
    /**
     * List of all listeners
     */
    private Set<CastEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Controller for subtitle actions
     */
    private MediaControls mediaControls = new MediaControls(this);
    /**
     * Reference to the widget for controller
     */
    private MiniController miniController = null;
    /**
     * Info about the media last sent to be played
     */
    private MediaInfo pendingMediaInfo = null;
    /**
     * Last known position of current playing media
     */
    private long lastPosition = -1L;
    /**
     * Time in milliseconds when the last position was received
     */
    private long lastPositionTime = -1L;
    /**
     * Should the next resume be skipped
     */
    private boolean skipNextResume = false;
    /**
     * Set and used elsewhere; while non-null, isDeviceActive reports connected even without a
     * device. disconnectDevice calls its disconnect and onDeviceDisconnected drops it.
     */
    PairingController pairingController = null;
    /**
     * Current volume level
     */
    private float volume = 0.0F;
    /**
     * Last known duration of current video
     */
    private long lastDuration = -1L;
    /**
     * Is the device locked
     */
    private boolean deviceLocked = false;
    /**
     * Last known play status
     */
    private PlayState lastPlayStatus = null;
    /**
     * Number of resumed activities
     */
    private int activityCount = 0;
    /**
     * Used to flag when a video has been set to start, but the play state can't be tracked.
     */
    private boolean startPending = false;
    /**
     * Dialog shown for pairing
     */
    private Dialog pairingDialog = null;

    /**
     * Wall-clock time in milliseconds of the last onDeviceReady; -1 until a device has become
     * ready.
     */
    private long connectTime = -1L;

    /**
     * Timer to poll the connected device's state
     */
    private Timer pollTimer = null;
    /**
     * Callback notified about the connection
     */
    private ConnectCallback connectCallback = null;
    /**
     * Used to flag whether or not logging is enabled
     */
    private boolean debugEnabled = false;
    /**
     * The position listeners
     */
    private PublishSubject<MediaControl.PositionListener> positionListeners = PublishSubject.create();
    /**
     * The duration listeners
     */
    private PublishSubject<MediaControl.DurationListener> durationListeners = PublishSubject.create();
    /**
     * The media info listeners
     */
    private PublishSubject<MediaPlayer.MediaInfoListener> mediaInfoListeners = PublishSubject.create();
    /**
     * The host of this session manager
     */
    ApplicationInformationInterface host;
    /**
     * The application context
     */
    Context appContext;

    static {
        // Tag for every Log call in this class and its nested listeners.
        TAG = "com.garvelin.cast.util.connectsdkhelper.control.e";
        UTC_ZONE = TimeZone.getTimeZone("UTC");
        INSTANCE = null;
    }

    /**
     * Creates a new session manager
     *
     * @param hostArg The host
     */
    private CastSessionManager(final ApplicationInformationInterface hostArg) {
        // Read once at construction, so the verbose logging in setMediaInfo and initialize follows
        // the value AppConfig had when the singleton was created.
        debugEnabled = AppConfig.isDebug();
        host = hostArg;
        // appContext is what toasts, preferences, string lookups and DiscoveryManager.init use for
        // the rest of the session.
        appContext = hostArg.getApplicationContext();
        // Must come after host and appContext are set, because initialize reads
        // host.shouldStartReconnect and passes appContext to DiscoveryManager.init.
        initialize();
    }

    /**
     * Refreshes the notification
     */
    private void refreshNotification() {
        // Passes playing as true whatever the last play state is; scheduleRefresh posts this one
        // second after a playback rate change.
        updateNotification(true);
    }

    /**
     * onDeviceReady uses this to decide whether to subscribe to receiver messages; the test is the
     * same as isCastPlayer.
     */
    private boolean isPlayerCapable(final MediaPlayer mb) {
        return isCastPlayer(mb);
    }

    /**
     * Logs the provided throwable and reports it.
     *
     * @param t The throwable to log and report
     */
    private static void logAndReport(final Throwable t) {
        // Used as the error handler of fetchSubtitles, so a failed subtitle fetch is logged and
        // reported rather than shown.
        Log.w(TAG, t);
        AppUtils.reportException(t);
    }

    private boolean isCastPlayer(final MediaPlayer mb) {
        // A null player is not a cast player; otherwise either the isCastDevice or the
        // isWebReceiver flag of the player is enough.
        return mb != null && (mb.isCastDevice() || mb.isWebReceiver());
    }

    private void postNotificationStatus(PlayState status) {
        // startNotificationService calls this from a background runnable, so the notification
        // update does not run on the UI thread.
        notifyNotificationStatus(status);
    }

    /**
     * Notify all listeners of a failure during playing a video
     */
    private void notifyPlayFailure(final MediaInfo mediaArg, final long startArg, final long durationArg, final ServiceError error, final MediaPlayer player, int playSkipHosts) {
        // Listeners are called without a try/catch here, so an exception thrown by one listener
        // ends the loop and propagates to the caller.
        ActivityUtils.assertUiThread();
        for (final CastEventListener listener : listeners) {
            // The ServiceError is split into its code and payload, so error must be non-null;
            // playVideoCheckingImage passes either the device error or its own 1060 error.
            listener.onPlayFailure(mediaArg, startArg, durationArg, error.getCode(), error.getPayload(), player, playSkipHosts);
        }
    }

    /**
     * Retry seeking to the given position
     *
     * @param position The position to seek to
     * @param tries    The number of times that we attempted to seek already
     */
    private void retrySeek(int position, int tries) {
        // Same as scheduleSeekRetryFor: the next seekToPosition attempt runs 1 500 ms later with
        // the try count raised by one.
        scheduleSeekRetryFor(position, tries);
    }

    /**
     * Tells the player to drop its subtitles.
     */
    private void resumePlayback() {
        // Calls stopSubtitles on the player. Used after a successful load without subtitle info
        // and by removeSubtitles when live removal works; getMediaPlayer must not be null at that
        // point.
        getMediaPlayer().stopSubtitles();
    }

    /**
     * Called when a device is connected.
     *
     * @param connectableDevice The device
     */
    private void onDeviceConnected(final ConnectableDevice connectableDevice) {
        // Runs from onDeviceReady, which has already stored connectedDevice, so isConnected and
        // the service lookups below see the new device.
        ActivityUtils.assertUiThread();
        // A fresh connection drops the assumed-playing flag of the previous device, so
        // requestPlayState asks the device instead of answering Playing.
        startPending = false;
        // Play state, media info, position and duration sources are set up before listeners hear
        // of the connection, so a listener reacting in onConnected finds them in place.
        ensurePlayStateSubscription();
        subscribeToMediaInfo();
        subscribePositionAndDuration();
        notifyConnected(connectableDevice);
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            // A one-off media info request is queued even when subscribed, to learn what the
            // device is already playing; it joins the one-second batch of requestMediaInfo.
            requestMediaInfo(mb, new MediaInfoListener());
        }
        // wrap=true routes the answer through DefaultPlayStateListener, which stores
        // lastPlayStatus and updates listeners, mini controller and notification.
        requestPlayState(null, true);
    }

    /**
     * Launches a DIAL app after a delay
     */
    private void launchDialAfterDelay(final ConnectableDevice connectableDevice, final String appName, final boolean sendLaunchParameter, final boolean useDefaultParameter, final String server) {
        // Runs launchDialApp on the main handler 500 ms later; connectAndLaunch calls this right
        // after it has started connecting to the first device.
        ActivityUtils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchDialApp(connectableDevice, appName, sendLaunchParameter, useDefaultParameter, server);
            }
        }, 500L);
    }

    /**
     * Send a subtitle url to the player.
     *
     * @param subtitleUrl The url to the subtitle
     */
    private void sendSubtitleUrl(String subtitleUrl) {
        // A null url does nothing, not even the subtitle session refresh.
        if (subtitleUrl == null) {
            return;
        }
        // The url reaches the player only when it can switch subtitles live; in both cases the
        // subtitle session is refreshed below.
        if (canSwitchSubtitles()) {
            getMediaPlayer().setSubtitle(subtitleUrl);
        }
        // The listener ignores errors and results; getMediaInfo hands SubtitleSession whatever
        // getMediaInfo2 holds when it asks, not the value at this call.
        SubtitleSession.getInstance().refresh(appContext, new SubtitleSession.Listener() {
            @Override
            public void onError(@Nullable Throwable throwable) {
            }

            @Nullable
            @Override
            public MediaInfo getMediaInfo() {
                return getMediaInfo2();
            }

            @Override
            public void onResult(@Nullable String vttUrl, @Nullable String srtUrl, boolean skipInit) {
            }
        });
    }

    /**
     * Sends the subtitle timing to the device.
     *
     * @param timing The subtitle timing in ms
     */
    private void sendSubtitleTiming(final long timing) {
        AppUtils.log("Starting subtitles timing " + timing);
        // The message body is a JSON object with a single key, for example {"subtitleTiming":1500}
        // for a 1 500 ms delay.
        JSONObject subtitleUpdate = new JSONObject();
        try {
            subtitleUpdate.put("subtitleTiming", timing);
            // sendChannelMessage does nothing unless connected to a cast device, and then neither
            // callback below runs.
            sendChannelMessage(subtitleUpdate.toString(), new ResponseListener<Object>() {
                @Override
                public void onError(ServiceError error) {
                    AppUtils.log("Timing message failed " + timing);
                    Log.w(TAG, "Error setting subtitle timing ", error);
                    AppUtils.reportException(new Exception("Error setting subtitle timing " + timing, error));
                }

                @Override
                public void onSuccess(Object object) {
                    AppUtils.log("Timing message sent " + timing);
                }
            });
        } catch (JSONException e) {
            AppUtils.log("Timing message json exception " + timing);
            Log.w(TAG, "unexpected error subtitle timing", e);
            AppUtils.reportException(e);
        }
        // Runs whether or not the timing message could be sent.
        SubtitleSession.getInstance().refresh(appContext, new SubtitleSession.Listener() {
            @Override
            public void onError(@Nullable Throwable throwable) {
            }

            @Nullable
            @Override
            public MediaInfo getMediaInfo() {
                return getMediaInfo2();
            }

            @Override
            public void onResult(@Nullable String vttUrl, @Nullable String srtUrl, boolean skipInit) {
            }
        });
    }

    /**
     * Gets the single instance, creating it if needed
     *
     * @return The instance
     */
    public static synchronized CastSessionManager getInstance(@Nullable final ApplicationInformationInterface activity) {
        // synchronized keeps two threads from both creating an instance. The argument counts only
        // on the first call; later calls, including the getInstance(null) calls from nested
        // classes, get the existing instance. With null on the first call the application from
        // AppUtils becomes the host.
        if (INSTANCE == null) {
            INSTANCE = new CastSessionManager(activity == null ? AppUtils.getApplication() : activity);
        }
        return INSTANCE;
    }

    /**
     * Playback is neither active nor pending
     */
    private void onMediaNotPlaying() {
        // Order: hide the mini controller, push Finished to the notification, clear the
        // notification, then forget position and duration. resetPlaybackTimes asserts the UI
        // thread, so callers must be on it.
        AppUtils.log("mediaNotPlayingFunctions()");
        hideMiniController();
        notifyNotificationStatus(PlayState.Finished);
        clearNotification();
        resetPlaybackTimes();
    }

    /**
     * Media is currently playing or is about to play
     */
    private void onMediaPlaying(PlayState status) {
        // Shows the controller, updates the notification in the background, then sets the paused
        // icon from the status.
        if (debugEnabled) {
            Log.i(TAG, "mediaPlayingFunctions");
        }
        // Makes the mini controller visible before refreshing it; nothing happens while no
        // activity has registered one.
        showMiniControllerWithUi();
        startNotificationService(status);
        updatePlaybackPauseState(status);
    }

    /**
     * Indicates whether or not the current player can play without stopping first.
     */
    final boolean canPlayWithoutStopping() {
        // Checks the resolved player's class against a fixed set of service types, plus
        // isCastDevice, which with no player falls back to the device's isCastCapable.
        AppUtils.log("serviceCanPlayWithoutStoppingFirst");
        final MediaPlayer mb = getMediaPlayer();
        return mb instanceof AirPlayService ||
                isCastDevice() ||
                mb instanceof WebOSTVService ||
                mb instanceof RokuChannelService ||
                mb instanceof WebReceiverService ||
                mb instanceof TVAppReceiverService;
    }

    /**
     * Notifies consumers that a device connected.
     *
     * @param device The connected device
     */
    @UiThread
    private void notifyConnected(final ConnectableDevice device) {
        // refreshPickerState posts to the UI thread, so the picker button updates after this
        // method returns.
        refreshPickerState();
        ActivityUtils.assertUiThread();
        for (final CastEventListener listener : listeners) {
            try {
                // connectCallback is whatever the last connectDevice stored; it can be null, for
                // example when the picker button opened the picker.
                listener.onConnected(device, connectCallback);
            } catch (Throwable t) {
                Log.w(TAG, "Failure notifying consumer of error " + listener, t);
            }
        }
    }

    /**
     * Notify listeners that the media info changed
     */
    private void notifyMediaInfoChanged() {
        // The body is posted to the UI thread, so listeners may be called after setMediaInfo
        // returns.
        AppUtils.log("notifyMediaInfoChanged()");
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each listener receives getMediaInfo2 as it is when the runnable runs, which can
                // differ from the info that triggered the call if setMediaInfo ran again
                // meanwhile.
                notifyNotificationStatus(getLastPlayStatus());
                showMiniController();
                for (final CastEventListener listener : listeners) {
                    try {
                        listener.onMediaInfoChanged(getMediaInfo2());
                    } catch (Throwable t) {
                        Log.w(TAG, "Failure notifying consumer of error " + listener, t);
                    }
                }
            }
        });
    }

    /**
     * Notifies consumers that the duration changed
     *
     * @param duration The duration in milliseconds
     */
    private void notifyDurationChanged(final Long duration) {
        // Listener failures are logged and skipped so one failing listener does not block the
        // rest; the notification is refreshed afterwards with playing=true.
        for (final CastEventListener listener : listeners) {
            try {
                listener.onDurationChanged(duration);
            } catch (Throwable t) {
                Log.w(TAG, "Failure notifying consumer of error " + listener, t);
            }
        }
        updateNotification(true);
    }

    /**
     * Notify listeners of play status change
     *
     * @param status The new play state
     */
    private void notifyPlayState(final PlayState status) {
        // Posted to the UI thread; listeners are called without a try/catch, so one throwing
        // listener stops the others for this state.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final CastEventListener listener : listeners) {
                    listener.onPlayStateChanged(status);
                }
            }
        });
    }

    /**
     * Sets the volume level and notifies listeners if it changed
     *
     * @param newVolume The new volume level
     */
    final void setVolume(float newVolume) {
        // The new level is stored and posted to the notification on every call; listeners hear of
        // it only when it differs from the old value, for example 0.5 followed by 0.5 posts the
        // volume but fires no onVolumeChanged.
        ActivityUtils.assertUiThread();
        float oldVolume = volume;
        volume = newVolume;
        MediaNotificationHelper.postVolume(newVolume);
        // Exact float comparison, so 0.50 and 0.5000001 count as a change.
        if (oldVolume != newVolume) {
            for (final CastEventListener listener : listeners) {
                try {
                    listener.onVolumeChanged();
                } catch (Throwable t) {
                    Log.w(TAG, "Failure notifying consumer of volume change " + listener, t);
                }
            }
        }
    }

    /**
     * Notifies consumers that the position changed
     *
     * @param position The position in milliseconds
     * @param playing  Whether or not the media is playing.
     */
    private void notifyPositionChanged(final Long position, final boolean playing) {
        // Listeners get the estimated position passed in; the notification is refreshed with the
        // playing flag from the caller.
        ActivityUtils.assertUiThread();
        for (final CastEventListener listener : listeners) {
            try {
                listener.onPositionChanged(position);
            } catch (Throwable t) {
                Log.w(TAG, "Failure notifying consumer of volume change " + listener, t);
            }
        }
        updateNotification(playing);
    }

    /**
     * Save the last known status
     *
     * @param status The player's play status
     */
    private void setLastPlayStatus(final PlayState status) {
        // A null status is ignored and keeps the previous state.
        AppUtils.log("setLastKnownPlayStatus " + status);
        // Only a change counts: Playing followed by Paused stores Paused and requests media info
        // once, while Paused followed by Paused does nothing.
        if (status != null && (lastPlayStatus == null || lastPlayStatus != status)) {
            lastPlayStatus = status;
            // The media info request joins the one-second batch of requestMediaInfo and needs the
            // MediaPlayer.MediaInfo.Get capability.
            if (isConnected() && canGetMediaInfo()) {
                final MediaPlayer mb = getMediaPlayer();
                if (mb != null) {
                    requestMediaInfo(mb, new MediaInfoListener());
                }
            }
        }
    }

    /**
     * Is the status an active status
     */
    private static boolean isActivePlayState(final PlayState status) {
        // Buffering, Playing and Paused only. Unlike isActivePlayStatus it does not check the
        // connection and does not treat Unknown as active on "Roku Legacy" devices.
        return status == PlayState.Buffering || status == PlayState.Playing || status == PlayState.Paused;
    }

    /**
     * Updates the notification with the current media and its position
     */
    private void updateNotification(boolean playing) {
        // Hands the current media, the last raw position and the last status to
        // MediaNotificationHelper; the position is not extrapolated here.
        MediaNotificationHelper.onDurationUpdate(getMediaInfo2(), getLastPosition(), getLastPlayStatus(), playing);
    }

    /**
     * Returns true if the device has a Roku Channel service.
     */
    final boolean isAirPlayDeviceFor(ConnectableDevice connectableDevice) {
        // Looks up a service named "Roku Channel", the same test as hasRokuChannel.
        return connectableDevice.getServiceByName("Roku Channel") != null;
    }

    /**
     * Update the paused state of the mini controller based on the play status
     *
     * @param status The last known play status
     */
    private void updatePlaybackPauseState(final PlayState status) {
        // A null status is reported as an exception and leaves the controller unchanged.
        if (status == null) {
            AppUtils.reportException(new NullPointerException("status null"));
            return;
        }
        // Unknown falls through to the paused branch only when the connected device has a "Roku
        // Legacy" service; for other devices the break leaves the controller as it was.
        switch (status) {
            case Unknown:
                if (!isRokuLegacy(connectedDevice)) {
                    break;
                }
            case Paused: {
                if (miniController != null) {
                    miniController.setPlaybackPaused(true);
                }
                break;
            }
            default: {
                if (miniController != null) {
                    miniController.setPlaybackPaused(false);
                }
                break;
            }
        }
    }

    /**
     * Returns whether it is possible to play an item at the given position
     */
    private boolean canStartVideoAtPosition(long position) {
        // A DeviceService player decides first: AirPlayService allows a start position only when
        // the argument is above 0, and others answer by the MediaPlayer.Play.VideoAtPosition
        // capability. Without such a player the device capability decides, refusing only when
        // AirPlay is active and the argument is 0 or less. playVideoCheckingImage passes the media
        // duration and canStartVideo passes 1.
        AppUtils.log("canStartVideoAtPosition");
        final MediaPlayer player = getMediaPlayer();
        if (player != null && player instanceof DeviceService) {
            if (player instanceof AirPlayService) {
                return position > 0L;
            }
            return ((DeviceService) player).hasCapability("MediaPlayer.Play.VideoAtPosition");
        }
        if (connectedDevice != null && connectedDevice.hasCapability("MediaPlayer.Play.VideoAtPosition")) {
            return !(isAirPlayActive() && position <= 0L);
        }
        return false;
    }

    /**
     * The device argument is not used; the answer comes from the volume control's
     * VolumeControl.Subscribe capability, or from the connected device when that control is not a
     * DeviceService.
     */
    private boolean hasVolumeSubscribe(final ConnectableDevice connectableDevice) {
        return hasMediaPlayerCapabilityOnAny("VolumeControl.Subscribe");
    }

    /**
     * Display a video on the connected device, resolving Roku image urls first
     */
    final void playVideo(final MediaInfo media,
                         final long playStartPosition,
                         final long duration,
                         final int playSkipHosts) {
        // Images sent to a RokuServiceBase player first get their url through
        // RokuServiceBase.prepareIcon; all other media go straight to playVideoCheckingImage.
        if (media.getType() == MediaType.IMAGE && getMediaPlayer() instanceof RokuServiceBase) {
            // The url is prepared on an io thread because subscribeOn applies to the source, and
            // observeOn brings onNext and onError back to the main thread where playback starts.
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    String imageUrl = media.getUrl();
                    // With a null url RxJava turns the null emission into an error, which lands in
                    // onError below and plays the media unchanged.
                    emitter.onNext(imageUrl != null ? RokuServiceBase.prepareIcon(imageUrl) : imageUrl);
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
                @Override
                public void onNext(String value) {
                    // The original url is stored before it is overwritten, so the unprepared
                    // address stays on the media info.
                    media.setOriginalUrl(media.getUrl());
                    media.setUrl(value);
                    playVideoCheckingImage(media, playStartPosition, duration, playSkipHosts);
                }

                @Override
                public void onSubscribe(Disposable subscription) {
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable t) {
                    // A failed preparation is reported, and the media still plays with its
                    // original url.
                    AppUtils.reportException(new Exception("checkimagesize", t));
                    Log.w(TAG, t);
                    playVideoCheckingImage(media, playStartPosition, duration, playSkipHosts);
                }
            });
        } else {
            playVideoCheckingImage(media, playStartPosition, duration, playSkipHosts);
        }
    }

    /**
     * Play the provided video
     */
    private void playVideoCheckingImage(final MediaInfo media,
                                        final long playStartPosition,
                                        final long duration,
                                        final int playSkipHosts) {
        // Starts playback: normalises the mime type, records the media as pending and current,
        // then calls playMedia with a callback that sets up state, seeks to the start position
        // when needed and tells listeners.
        AppUtils.log("PlayVideo: playVideoCheckingForImageResize");
        ActivityUtils.assertUiThread();
        // Forgets the previous media's position and duration so they are not extrapolated into the
        // new one.
        resetPlaybackTimes();
        // A media info of another type is reported but still played.
        if (!(media instanceof PlaylistMedia)) {
            AppUtils.reportException(new Exception("Mediainfo is not helpermediainfo " + media.getClass().getName()));
        }
        // The subtitle is captured before playback, since the success callback sends it after the
        // device has loaded the media.
        final SubtitleInfo subInfo = media.getSubtitle();
        if (canSwitchSubtitles()) {
            media.getSubtitle();
        }
        final MediaPlayer player = getMediaPlayer();
        // pendingMediaInfo lets MediaInfoListener recognise the device's later report of this url
        // and keep this richer object instead of the device's copy.
        pendingMediaInfo = media;
        // HLS mime types are rewritten to application/vnd.apple.mpegurl, and video/x-mpegts in any
        // case to video/mp2t, before the media reaches the device.
        if (MediaUtils.isHlsMimeType(media.getMimeType())) {
            media.setMimeType("application/vnd.apple.mpegurl");
        } else if (media.getMimeType() != null && "video/x-mpegts".equals(media.getMimeType().toLowerCase(Locale.ENGLISH))) {
            media.setMimeType("video/mp2t");
        }
        Log.i(TAG, "Set media info from play");
        // setMediaInfo also requests the play state and tells listeners, so the UI shows the new
        // media before the device answers.
        setMediaInfo(media);

        final MediaPlayer.MediaLoadListener playCallback = new MediaPlayer.MediaLoadListener() {
            @Override
            public void onSuccess(MediaPlayer.LaunchSession result) {
                // The launch session's control replaces the cached one, so later seek and play
                // state calls go to that session.
                if (result != null) {
                    mediaControl = result.mediaControl;
                }
                notifySuccess();
                // With startPending the host was already told right after playMedia, so it is not
                // told a second time here.
                if (!startPending) {
                    host.onMediaStarted(player, media);
                }
                // Only players that can switch subtitles live get them now: the captured subtitle
                // url, or stopSubtitles when the media has none.
                if (canSwitchSubtitles()) {
                    if (subInfo != null) {
                        sendSubtitleUrl(subInfo.getUrl());
                    } else {
                        resumePlayback();
                    }
                }
            }

            /**
             * Notify success and resume to the start position if needed.
             */
            private void notifySuccess() {
                // Shared by onSuccess and the AirPlay 453 case of onError.
                Log.i(TAG, "Video start command successful");
                ActivityUtils.assertUiThread();
                // Clears position and duration again, since a poll may have answered for the old
                // media between the play call and this callback.
                resetPlaybackTimes();
                subscribeToMediaInfo();
                ensurePlayStateSubscription();
                // hasActiveSubtitles asks the player whether it supports subtitles; the refresh
                // hands SubtitleSession the media just played.
                if (hasActiveSubtitles()) {
                    SubtitleSession.getInstance().refresh(appContext, new SubtitleSession.Listener() {
                        @Override
                        public void onError(@Nullable Throwable throwable) {
                        }

                        @Nullable
                        @Override
                        public MediaInfo getMediaInfo() {
                            return media;
                        }

                        @Override
                        public void onResult(@Nullable String vttUrl, @Nullable String srtUrl, boolean skipInit) {
                        }
                    });
                }
                // When the device cannot start at a position the start is done by seeking
                // afterwards: playStartPosition 90 000 calls seekToPosition(90000, 0), which waits
                // for an active status and a position above 500 ms before seeking. A start
                // position of 0 plays from the beginning.
                if (!canStartVideoAtPosition(duration)) {
                    if (playStartPosition > 0L) {
                        Log.w(TAG, "Resume: Will attempt to seek to position");
                        seekToPosition((int) playStartPosition, 0);
                    } else {
                        Log.w(TAG, "Resume: Not resuming as start position was " + playStartPosition);
                    }
                }
                // Listener failures are logged and skipped so every listener gets onPlaySuccess.
                for (final CastEventListener listener : listeners) {
                    try {
                        listener.onPlaySuccess(media);
                    } catch (Throwable t) {
                        Log.w(TAG, "Failure notifying consumer of success " + listener, t);
                    }
                }
                // Without a play state subscription, one position and one play state request
                // follow 2 s later so the UI catches up.
                if (!isPlayStateSubscribed()) {
                    ActivityUtils.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPosition(null);
                            requestPlayState(null, true);
                        }
                    }, 2000L);
                }
                showMiniController();
                // When play state can be asked but not subscribed, it is requested now and again
                // after 10 s, in addition to the 2 s request above.
                if (connectedDevice != null && !isPlayStateSubscribed() && hasCapability("MediaControl.PlayState")) {
                    requestPlayState(null, true);
                    ActivityUtils.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPlayState(null, true);
                        }
                    }, 10000L);
                }
                // Image casts record the current time through ImageCastTracker and save it.
                if (media.getType() == MediaType.IMAGE) {
                    ImageCastTracker.Companion tracker = ImageCastTracker.Companion;
                    tracker.getInstance().lastCastTime = System.currentTimeMillis();
                    tracker.getInstance().save();
                }
            }

            @Override
            public void onError(ServiceError error) {
                Log.d(TAG, "Display video failure: ", error);
                final MediaPlayer mb = getMediaPlayer();
                // An AirPlayService error with code 453 is treated as a successful start; every
                // other error goes to notifyPlayFailure.
                if (mb != null && mb instanceof AirPlayService && error.getCode() == 453) {
                    notifySuccess();
                } else {
                    notifyPlayFailure(media, playStartPosition, duration, error, mb, playSkipHosts);
                }
            }
        };
        // With no player the caller gets notifyPlayFailure with error 1060 and the
        // media_player_unavailable text.
        if (player != null) {
            // For devices with a "FireTV" service the url goes through CookieUtils.proxyUrl before
            // playback; a null url is left alone.
            if (isFireTvDevice(connectedDevice)) {
                final String url = media.getUrl();
                if (url != null) {
                    media.setUrl(CookieUtils.proxyUrl(url));
                }
            }
            AppUtils.log("PlayVideo: playMedia command ");
            // The three-argument form passes start position and duration to the device; the short
            // form starts at the beginning and relies on the seek in notifySuccess.
            if (canStartVideoAtPosition(duration)) {
                player.playMedia(media, playStartPosition, duration, false, playCallback);
            } else {
                player.playMedia(media, false, playCallback);
            }
            // When play state cannot be tracked the host hears of the start at once, since no
            // state report will confirm it.
            if (startPending) {
                host.onMediaStarted(player, media);
            }
        } else {
            notifyPlayFailure(media, playStartPosition, duration, new ServiceError(1060, appContext.getString(R.string.media_player_unavailable), null), player, playSkipHosts);
        }
    }

    /**
     * Stores the app prompt preference, or resets it to prompt if the choice isn't to be remembered.
     *
     * @param promptMode The chosen prompt mode
     * @param remember   Whether the choice should be remembered
     */
    private void setPromptPreference(final NetworkState.PromptMode promptMode, final boolean remember) {
        // Without remember the mode goes back to PROMPT, so the question is asked again on the
        // next connect; with remember the chosen mode sticks.
        host.setTvAppPromptMode(!remember ? NetworkState.PromptMode.PROMPT : promptMode);
    }

    /**
     * Schedules a notification refresh
     */
    private void scheduleRefresh() {
        // Used after a rate change so the notification shows the new state one second later.
        ActivityUtils.getHandler().postDelayed(() -> refreshNotification(), 1000L);
    }

    /**
     * Cancels the timer that is currently polling for device updates, if any.
     */
    private void cancelPoll() {
        // Cancelling and nulling the field also stops the PollTask chain, because each task
        // reschedules itself only while pollTimer is non-null.
        ActivityUtils.assertUiThread();
        Timer timer = pollTimer;
        if (timer != null) {
            timer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Used by the three service pickers to spot a service flagged as preferred among those that
     * are neither DLNA nor AirPlay.
     */
    private boolean isAirPlayAuthorizedCheck(final DeviceService service) {
        return service.isPreferredService();
    }

    /**
     * Returns whether the media control has the provided capability.
     *
     * @param capability Feature to check for
     */
    private boolean hasCapability(final String capability) {
        // A control that is a DeviceService answers for itself; otherwise the connected device
        // answers, and with no device the result is false.
        final MediaControl control = getMediaControl();
        if (control != null && control instanceof DeviceService) {
            return ((DeviceService) control).hasCapability(capability);
        }
        return connectedDevice != null && connectedDevice.hasCapability(capability);
    }

    /**
     * Display devices to manually select one to connect to
     */
    private void showDevicePicker(final AppCompatActivity activity,
                                  final boolean promptForDeviceDisconnect,
                                  final ConnectCallback connectCallback) {
        // Discovery is refreshed so the picker lists current devices; the dismiss listener drops
        // the dialog reference, and a selection goes through handleConnectPressed.
        ActivityUtils.assertUiThread();
        discoveryManager.refresh();
        deviceChooserDialog = DevicePicker.show(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deviceChooserDialog = null;
            }
        }, new DevicePicker.Listener() {
            @Override
            public void onDeviceSelected(ConnectableDevice device) {
                handleConnectPressed(activity, device, promptForDeviceDisconnect, connectCallback);
            }
        });
    }

    /**
     * Is the given device the current connected device
     */
    private boolean isCurrentDevice(ConnectableDevice connectableDevice) {
        // Compares object identity, not ids, so a rediscovered copy of the same device does not
        // match. With no connected device the result is false without logging.
        boolean match = false;
        if (connectedDevice != null) {
            if (connectableDevice == connectedDevice) {
                match = true;
            }
            Log.w(TAG, "Device " + connectableDevice.getFriendlyName() + " is the same as " + connectedDevice.getFriendlyName() + " :" + match);
        }
        return match;
    }

    /**
     * False when not connected; otherwise the MediaPlayer.MediaInfo.Get capability of the player
     * or device.
     */
    private boolean canGetMediaInfo() {
        if (isConnected()) {
            return hasMediaPlayerCapability("MediaPlayer.MediaInfo.Get");
        }
        return false;
    }

    /**
     * Starts the reconnect check in the background
     */
    private void startDiscoveryService() {
        // The ReconnectCheck is handed to a background runner; initialize starts it only when the
        // host asks for reconnects.
        ActivityUtils.runInBackground(new ReconnectCheck(this));
    }

    /**
     * Indicates whether or not the media player has the given capability
     *
     * @param capability Feature to check for
     */
    private boolean hasMediaPlayerCapability(final String capability) {
        // A player that is a DeviceService answers for itself; otherwise the connected device
        // answers, and with no device the result is false.
        AppUtils.log("hasMediaPlayerCapability");
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null && mb instanceof DeviceService) {
            return ((DeviceService) mb).hasCapability(capability);
        }
        return connectedDevice != null && connectedDevice.hasCapability(capability);
    }

    /**
     * Delete the last connected device
     */
    final void clearLastDevice() {
        // Removes the key that onDeviceReady writes, so no later reconnect targets this device.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().remove("connectsdkhelper.lastdevice").apply();
    }

    /**
     * Shows a dialog to disconnect
     */
    private void showDisconnectDialog(final Activity activity) {
        // connectedDevice must be non-null here because its friendly name goes into the message;
        // openDevicePicker calls this only while connected.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.disconnect_device_message, connectedDevice.getFriendlyName())).setCancelable(true).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        }).setPositiveButton(activity.getString(R.string.disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
                disconnectDevice();
            }
        });
        final Dialog d = builder.create();
        // The dialog is shown only while the activity is valid; a RuntimeException from show is
        // logged and the dialog dropped.
        if (ActivityUtils.isActivityValid(activity)) {
            try {
                d.show();
            } catch (RuntimeException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * False when not connected; otherwise the MediaPlayer.MediaInfo.Subscribe capability.
     */
    private boolean canSubscribeMediaInfo() {
        if (isConnected()) {
            return hasMediaPlayerCapability("MediaPlayer.MediaInfo.Subscribe");
        }
        return false;
    }

    /**
     * Makes the mini controller visible and updates it.
     */
    private void showMiniControllerWithUi() {
        // Errors from the view are logged and swallowed, so play state handling goes on even if
        // the controller is in a bad state.
        try {
            if (miniController != null) {
                miniController.setVisibility(View.VISIBLE);
                showMiniController();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error showing mini controller.", t);
        }
    }

    /**
     * Updates the mini controller.
     */
    private void showMiniController() {
        try {
            if (miniController != null) {
                miniController.refresh();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error showing mini controller.", t);
        }
    }

    /**
     * Can you subscribe to the play state?
     */
    private boolean isPlayStateSubscribed() {
        // Tests the MediaControl.PlayState.Subscribe capability, not whether a subscription
        // exists; false with no device.
        return connectedDevice != null ? hasCapability("MediaControl.PlayState.Subscribe") : false;
    }

    /**
     * Shows or hides the mini controller depending on whether media is active
     */
    private void updateMiniControllerVisibility() {
        // Visible for any status isMediaActive accepts, which includes Paused and, on "Roku
        // Legacy" devices, Unknown.
        if (isMediaActive()) {
            showMiniControllerWithUi();
        } else {
            hideMiniController();
        }
    }

    /**
     * Indicates whether or not the volume control has the given capability
     *
     * @param capability Feature to check for
     */
    private boolean hasMediaPlayerCapabilityOnAny(final String capability) {
        // The volume control answers for itself when it is a DeviceService, otherwise the
        // connected device does.
        final VolumeControl vc = getVolumeControl();
        if (vc != null && vc instanceof DeviceService) {
            return ((DeviceService) vc).hasCapability(capability);
        }
        return connectedDevice != null && connectedDevice.hasCapability(capability);
    }

    private void startNotificationService(final PlayState state) {
        AppUtils.log("startNotificationService()");
        // Runs in the background, so the notification may update after onMediaPlaying returns.
        ActivityUtils.runInBackground(() -> postNotificationStatus(state));
    }

    /**
     * Resets the known position, position time and duration
     */
    private void resetPlaybackTimes() {
        // -1 is the unknown marker: getCurrentPosition returns -1 and calculatePosition does not
        // extrapolate until a new position arrives.
        ActivityUtils.assertUiThread();
        lastPosition = -1L;
        lastPositionTime = -1L;
        lastDuration = -1L;
    }

    /**
     * Hide the mini controller
     */
    private void hideMiniController() {
        try {
            if (miniController != null) {
                miniController.setVisibility(View.GONE);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error hiding mini controller.", t);
        }
    }

    /**
     * Starts polling the play status if it can't be subscribed to
     *
     * @return true if device is polling for updates
     */
    private boolean ensurePolling() {
        // Four outcomes: no subscription but pollable with no timer starts one and returns true;
        // neither subscribable nor pollable returns false; an existing timer returns true; the
        // rest (subscribable and no timer) reports an issue and returns false.
        ActivityUtils.assertUiThread();
        final boolean canSub = isPlayStateSubscribed();
        final boolean capable = isPlayStateEnabled();
        if (!canSub && capable && pollTimer == null) {
            pollTimer = new Timer();
            // Delay 0 runs the first poll at once; each PollTask schedules the next itself.
            pollTimer.schedule(new PollTask(), 0L);
            return true;
        }
        if (!canSub && !capable) {
            return false;
        }
        if (pollTimer != null) {
            return true;
        }
        // Reached only when subscription is possible, which the caller ensurePlayStateSubscription
        // does not send here.
        host.reportIssue("Odd exception " + pollTimer + " : " + canSub + " : " + capable);
        return false;
    }

    /**
     * Attempt to connect to the given device.
     *
     * @param connectableDevice The device to connect to
     * @param callback          The callback to be notified about the connection
     * @param skipConfirmation  Don't report a missing device picker
     */
    final void connectDevice(final ConnectableDevice connectableDevice, final ConnectCallback callback, final boolean skipConfirmation) {
        // Must run on the UI thread; the callback is stored for notifyConnected before any connect
        // starts.
        ActivityUtils.assertUiThread();
        Log.w(TAG, "Connect called for " + connectableDevice.getFriendlyName());
        connectCallback = callback;
        // An already connected device skips the listener and the connect call and is treated as
        // ready at once.
        if (connectableDevice.isConnected()) {
            Log.w(TAG, "Device is ready");
            onDeviceReady(connectableDevice);
        } else {
            Log.w(TAG, "Device is not ready, will connect");
            // The listener brings onDeviceReady, onConnectionFailed and disconnect events back
            // here.
            connectableDevice.addListener(deviceListener);
            // While connecting the picker button is checkable and unchecked; refreshPickerState
            // sets its final state after the connection succeeds or fails.
            if (pickerButton != null) {
                pickerButton.setChecked(false);
                pickerButton.setCheckable(true);
            } else {
                if (!skipConfirmation) {
                    // A missing button is reported unless the caller asked to skip that.
                    AppUtils.reportException(new Exception("Device picker was null"));
                }
                Log.w(TAG, "Device picked was null");
            }
            DeviceService dlnaService = null;
            DeviceService airplayService = null;
            // The last DLNA and the last AirPlay service found are kept.
            for (DeviceService service : connectableDevice.getServices()) {
                if (service instanceof DLNAService) {
                    dlnaService = service;
                }
                if (service instanceof AirPlayService) {
                    airplayService = service;
                }
            }
            // On a device with both a DLNA and an AirPlay service only the DLNA service is
            // connected; other devices connect as a whole.
            if (dlnaService != null && airplayService != null) {
                Log.w(TAG, "Device is not ready, dlna connect");
                dlnaService.connect();
            } else {
                Log.w(TAG, "Device is not ready, calling connect");
                connectableDevice.connect();
            }
            // Records a connecting event with model name and number.
            AppUtils.logEvent("connecting", connectableDevice.getModelName(), connectableDevice.getModelNumber());
        }
    }

    /**
     * Connects to the device and starts the device specific launch, then warns about old TV firmware.
     */
    private void promptDeviceAction(final Activity activity,
                                    final ConnectableDevice connectableDevice,
                                    final boolean promptForDeviceDisconnect,
                                    final ConnectCallback callback,
                                    final boolean skipChooseSkipHosts) {
        // The flag makes the next updateVolumeAndSync return early once, so reopening the activity
        // after a connect does not jump to the player screen.
        skipNextResume = promptForDeviceDisconnect;
        connectDevice(connectableDevice, callback, false);
        // After starting the connection, web receiver devices launch the web receiver, TV app
        // receivers launch the TV app, and other devices show an interstitial when the activity is
        // a BaseAdActivity.
        if (isWebReceiverDevice(connectableDevice)) {
            WebReceiverLauncher.launch(activity);
        } else if (isTvAppReceiver(connectableDevice)) {
            NetworkState.launchTvApp(activity, connectableDevice, skipChooseSkipHosts, callback, promptForDeviceDisconnect);
        } else if (activity instanceof BaseAdActivity) {
            ((BaseAdActivity) activity).tryShowInterstitial("CD_connect", null, 1);
        }
        String deviceVersion = null;
        boolean showNetcastTooOld = false;
        // DLNA and AirPlay services are skipped; a WebOSTVService records its description version
        // and sets the flag, a NetcastTVService sets the flag, and any other service is skipped.
        for (DeviceService service : connectableDevice.getServices()) {
            if (service instanceof DLNAService || service instanceof AirPlayService) {
                continue;
            }
            if (service instanceof WebOSTVService) {
                final ServiceDescription description = service.getServiceDescription();
                if (description != null) {
                    deviceVersion = description.getVersion();
                }
            } else if (!(service instanceof NetcastTVService)) {
                continue;
            }
            showNetcastTooOld = true;
        }
        // The major version decides: "4.1.0" gives 4 and no warning, "1.3" gives 1 and shows the
        // firmware warning. A missing or unparsable version counts as -1, so a device with a
        // Netcast service and no webOS version also gets the warning.
        if (showNetcastTooOld) {
            int ver;
            if (deviceVersion != null) {
                // Trimmed, split on dots, and each part trimmed again before parsing.
                final String[] versionParts = deviceVersion.trim().split("\\.");
                if (versionParts.length > 0) {
                    try {
                        ver = Integer.parseInt(versionParts[0].trim());
                    } catch (final NumberFormatException nfe) {
                        AppUtils.reportException(nfe);
                        Log.w(TAG, nfe);
                        ver = -1;
                    }
                } else {
                    ver = -1;
                }
            } else {
                ver = -1;
            }
            if (ver < 2) {
                AlertHelper.showMessage(activity, activity.getString(R.string.tv_firmware_too_old_title), activity.getText(R.string.tv_firmware_too_old_message), null);
            }
        }
    }

    /**
     * Indicates whether or not the device is connected and is a WD TV.
     */
    private boolean isWdTvConnected() {
        // False when not connected; otherwise matchesDeviceInfo with "wd tv".
        if (isConnected()) {
            return isWdTvDevice(connectedDevice);
        }
        return false;
    }

    /**
     * Looks for companion devices of the chosen device and offers to use the receiver app on them.
     *
     * @param host                      The activity to host the dialogs
     * @param rawDevice                 The device chosen
     * @param promptForDeviceDisconnect Prompt before disconnecting current device
     * @param callback                  The connection callback
     */
    private void handleConnectPressed(final Activity host,
                                      final ConnectableDevice rawDevice,
                                      final boolean promptForDeviceDisconnect,
                                      final ConnectCallback callback) {
        // Looks through all discovered devices for companions of the chosen one, then offers the
        // receiver app on a companion, connects straight away when the prompt mode says ALWAYS, or
        // falls through to a plain connect of the chosen device at the end.
        AppUtils.logEvent("f_connectPressed", null, null);
        final String uuid = rawDevice.getUuid();
        final String address = rawDevice.getIpAddress();
        boolean skipDefaultConnect = false;
        // Without a uuid and an address the search is skipped, the device is reported, and the
        // plain connect at the end runs.
        if (uuid != null && address != null) {
            final ConcurrentHashMap<DiscoveryManager.DeviceKey, ConnectableDevice> devices = getDiscoveryManager().getAllDevices();
            // The chosen device itself may already be the webOS, Tizen, Netcast, FireTV or
            // authorised AirPlay candidate; companions found below can replace the first three.
            ConnectableDevice foundWebOSDevice = isWebOsDevice(rawDevice) ? rawDevice : null;
            ConnectableDevice foundTizenDevice = isTizen(rawDevice) ? rawDevice : null;
            ConnectableDevice foundNetcastDevice = isNetcastDevice(rawDevice) ? rawDevice : null;
            final ConnectableDevice foundFireTvDevice = isFireTvDevice(rawDevice) ? rawDevice : null;
            final ConnectableDevice foundAppleTvDevice = isAirPlayAuthorized(rawDevice) ? rawDevice : null;
            ConnectableDevice foundRokuChannelDevice = null;
            ConnectableDevice foundTVAppDevice = null;
            ConnectableDevice foundDialDevice = null;
            ConnectableDevice dialCandidate = null;
            boolean duplicateDial = false;
            // The chosen device is left out by identity.
            for (final ConnectableDevice possibleDevice : devices.values()) {
                if (possibleDevice != rawDevice) {
                    final String possibleUUID = possibleDevice.getUuid();
                    // A uuid that starts with the chosen device's uuid marks a companion; with a
                    // "Roku Channel" service it becomes the channel candidate, for example uuid
                    // "abc" matching "abc-ch".
                    if (possibleUUID != null && possibleUUID.startsWith(uuid)) {
                        if (hasRokuChannel(possibleDevice)) {
                            foundRokuChannelDevice = possibleDevice;
                        }
                    } else if (possibleUUID == null) {
                        AppUtils.reportException(new Exception("Null uuid for other " + possibleDevice));
                    }
                    // Any TV app receiver on the network becomes the candidate, the last one found
                    // winning, and is not checked against the address or the types below.
                    if (isTvAppReceiver(possibleDevice)) {
                        foundTVAppDevice = possibleDevice;
                    } else if (address.equals(possibleDevice.getIpAddress())) {
                        if (isWebOsDevice(possibleDevice)) {
                            foundWebOSDevice = possibleDevice;
                        } else if (foundNetcastDevice == null && isNetcastDevice(possibleDevice)) {
                            foundNetcastDevice = possibleDevice;
                        } else if (isDialDevice(possibleDevice)) {
                            foundDialDevice = possibleDevice;
                        } else if (isTizen(possibleDevice)) {
                            foundTizenDevice = possibleDevice;
                        }
                    } else if (foundDialDevice == null && foundFireTvDevice != null && isDialDevice(possibleDevice)
                            && foundFireTvDevice.getFriendlyName().equals(possibleDevice.getFriendlyName())) {
                        if (dialCandidate == null) {
                            dialCandidate = possibleDevice;
                        } else {
                            // A second such DIAL device makes the match ambiguous, and neither is
                            // used.
                            duplicateDial = true;
                        }
                    }
                }
            }
            // The name-matched candidate is used only when no same-address DIAL device was found
            // and it was unique.
            if (foundDialDevice == null && dialCandidate != null && !duplicateDial) {
                foundDialDevice = dialCandidate;
            }
            Log.i(TAG, "Found " + foundRokuChannelDevice + ":" + foundWebOSDevice + ":" + foundTVAppDevice + ":" + foundDialDevice);
            // Analytics flags for what was found; "dlna" and "smarttv" both record the TV app
            // receiver.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("webOSDevice", foundWebOSDevice != null);
            bundle.putBoolean("dlna", foundTVAppDevice != null);
            bundle.putBoolean("dial", foundDialDevice != null);
            bundle.putBoolean("netcast", foundNetcastDevice != null);
            bundle.putBoolean("smarttv", foundTVAppDevice != null);
            bundle.putBoolean("tizen", foundTizenDevice != null);
            bundle.putBoolean("firetv", foundFireTvDevice != null);
            bundle.putBoolean("appletv", foundAppleTvDevice != null);
            AppUtils.logEvent("webosIf1", bundle);
            // NEVER skips every app offer and goes to the plain connect; ALWAYS connects and
            // launches without a dialog.
            final boolean neverUseApp = this.host.getTvAppPromptMode() == NetworkState.PromptMode.NEVER;
            final boolean alwaysUseApp = this.host.getTvAppPromptMode() == NetworkState.PromptMode.ALWAYS;
            final ConnectableDevice tvAppDevice = foundTVAppDevice;
            final ConnectableDevice dialDevice = foundDialDevice;
            if (!neverUseApp) {
                // The channel offer needs a companion with a "Roku Channel" service and a chosen
                // device with a "Roku Legacy" service.
                if (foundRokuChannelDevice != null && hasRokuChannel(foundRokuChannelDevice) && isRokuLegacy(rawDevice)) {
                    if (alwaysUseApp) {
                        promptDeviceAction(host, foundRokuChannelDevice, promptForDeviceDisconnect, callback, false);
                    } else {
                        final ConnectableDevice finalRokuChannel = foundRokuChannelDevice;
                        // showDialog returning true ends this method and leaves the rest to the
                        // buttons; when the dialog cannot be shown the plain connect below runs.
                        if (AlertHelper.showDialog(new ChoiceDialog.Builder(host).setTitle(R.string.roku_channel_prompt_title).setMessage(R.string.roku_channel_prompt_message).setNegativeButton(R.string.no, new ChoiceDialog.Listener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                dialog.dismiss();
                                promptDeviceAction(host, rawDevice, promptForDeviceDisconnect, callback, false);
                                setPromptPreference(NetworkState.PromptMode.NEVER, isChecked);
                            }
                        }).setPositiveButton(R.string.yes, new ChoiceDialog.Listener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                promptDeviceAction(host, finalRokuChannel, promptForDeviceDisconnect, callback, false);
                                setPromptPreference(NetworkState.PromptMode.ALWAYS, isChecked);
                            }
                        }).build(), host)) {
                            return;
                        }
                    }
                } else if (tvAppDevice != null) {
                    AppUtils.logEvent("webosIf2", bundle);
                    final boolean webOs = isWebOsDevice(rawDevice);
                    final boolean webOsLike = isWebOsDevice2(rawDevice);
                    // When neither the chosen device nor a same-address device looks like webOS,
                    // the Netcast, Tizen, FireTV and authorised AirPlay offers are tried in that
                    // order.
                    if (foundWebOSDevice == null && !webOs && !webOsLike) {
                        if (foundNetcastDevice != null) {
                            // The Netcast model number is parsed as a decimal: "3.5" is at least
                            // 3.0 and gets the offer, "2.0" is logged as NoNetcast, and text such
                            // as "xyz" counts as -1 and is logged.
                            final String model = foundNetcastDevice.getModelNumber();
                            if (model != null) {
                                double version;
                                try {
                                    version = Double.parseDouble(model);
                                } catch (final NumberFormatException nfe) {
                                    Log.w(TAG, "Unable to parse " + model);
                                    AppUtils.reportException(nfe);
                                    AppUtils.logEvent("netcast_model", model, null);
                                    version = -1.0;
                                }
                                // Below 3.0 no offer is made and the plain connect at the end
                                // runs.
                                if (version >= 3.0) {
                                    if (alwaysUseApp) {
                                        connectAndLaunch(host, true, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, "Web Video Caster", true, false, false, false);
                                        return;
                                    }
                                    if (AlertHelper.showDialog(new ChoiceDialog.Builder(host).setMessage(R.string.lg_app_prompt_message).setTitle(R.string.lg_app_prompt_title)
                                            .setNegativeButton(R.string.no, (dialog, which, isChecked) -> onNetcastNo(bundle, host, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked))
                                            .setPositiveButton(R.string.yes, (dialog, which, isChecked) -> onNetcastYes(bundle, host, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked)).build(), host)) {
                                        return;
                                    }
                                } else {
                                    AppUtils.logEvent("NoNetcast", model, String.valueOf(version));
                                }
                            } else {
                                AppUtils.logEvent("netcast_model", model == null || !model.isEmpty() ? null : "empty", null);
                            }
                        } else if (foundTizenDevice != null && !TizenSettings.INSTANCE.isDisabled()) {
                            AppUtils.logEvent("foundTizen", bundle);
                            if (alwaysUseApp) {
                                connectAndLaunch(host, true, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, "com.garvelin.cast.webvideo", false, true, false, false);
                                return;
                            }
                            if (AlertHelper.showDialog(new ChoiceDialog.Builder(host).setMessage(R.string.samsung_app_prompt_message).setTitle(R.string.samsung_app_prompt_title)
                                    .setNegativeButton(R.string.no, (dialog, which, isChecked) -> onTizenNo(bundle, host, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked))
                                    .setPositiveButton(R.string.yes, (dialog, which, isChecked) -> onTizenYes(bundle, host, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked)).build(), host)) {
                                return;
                            }
                        } else if (foundFireTvDevice != null && dialDevice != null) {
                            if (dialDevice.getCapability(DialService.class) != null) {
                                AppUtils.logEvent("foundFireTV", bundle);
                                if (alwaysUseApp) {
                                    connectAndLaunch(host, true, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, "com.garvelin.cast.receiver", true, false, true, true);
                                    return;
                                }
                                if (AlertHelper.showDialog(new ChoiceDialog.Builder(host).setMessage(R.string.fire_tv_app_prompt_message).setTitle(R.string.fire_tv_app_prompt_title)
                                        .setNegativeButton(R.string.no, (dialog, which, isChecked) -> onFireTvNo(bundle, host, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked))
                                        .setPositiveButton(R.string.yes, (dialog, which, isChecked) -> onFireTvYes(bundle, host, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked)).build(), host)) {
                                    return;
                                }
                                // Reached only when the FireTV dialog could not be shown, and the
                                // plain connect at the end is then skipped.
                                skipDefaultConnect = true;
                            }
                        } else if (foundAppleTvDevice != null) {
                            AppUtils.logEvent("foundAppleTV", bundle);
                            if (alwaysUseApp) {
                                connectAndLaunch(host, true, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, "com.garvelin.cast.receiver", true, false, false, false);
                                return;
                            }
                            if (AlertHelper.showDialog(new ChoiceDialog.Builder(host).setMessage(R.string.apple_tv_app_prompt_message).setTitle(R.string.apple_tv_app_prompt_title)
                                    .setNegativeButton(R.string.no, (dialog, which, isChecked) -> onAppleTvNo(bundle, host, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked))
                                    .setPositiveButton(R.string.yes, (dialog, which, isChecked) -> onAppleTvYes(bundle, host, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked)).build(), host)) {
                                return;
                            }
                        }
                    } else {
                        // Some webOS sign was found: the chosen device itself, a same-address
                        // device or a webOS-like name.
                        AppUtils.logEvent("webosIf3", bundle);
                        if (foundWebOSDevice == null && !webOs && webOsLike) {
                            AppUtils.logEvent("webosIfFriendly", bundle);
                        }
                        // A chosen device with a "webOS TV" service connects and launches without
                        // asking.
                        if (webOs) {
                            AppUtils.logEvent("webosIf4", bundle);
                            bundle.putBoolean("app", false);
                            AppUtils.logEvent("webosFoundWebOSYesNo", bundle);
                            connectAndLaunch(host, true, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, "com.garvelin.cast.webvideo", true, false, false, false);
                            return;
                        }
                        AppUtils.logEvent("webosElse1", bundle);
                        // Otherwise ALWAYS launches at once and PROMPT asks with the same dialog
                        // as the Netcast offer.
                        if (alwaysUseApp) {
                            AppUtils.logEvent("webosFoundDLNAAlways", bundle);
                            connectAndLaunch(host, true, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, "com.garvelin.cast.webvideo", true, false, false, false);
                            return;
                        }
                        if (AlertHelper.showDialog(new ChoiceDialog.Builder(host).setMessage(R.string.lg_app_prompt_message).setTitle(R.string.lg_app_prompt_title)
                                .setNegativeButton(R.string.no, (dialog, which, isChecked) -> onWebOsDlnaNo(bundle, host, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked))
                                .setPositiveButton(R.string.yes, (dialog, which, isChecked) -> onWebOsDlnaYes(bundle, host, tvAppDevice, dialDevice, rawDevice, promptForDeviceDisconnect, callback, dialog, which, isChecked)).build(), host)) {
                            return;
                        }
                    }
                } else {
                    AppUtils.logEvent("smartTVNull", bundle);
                }
            } else {
                AppUtils.logEvent("tvapp_neveruse", bundle);
            }
        } else {
            AppUtils.reportException(new Exception("Null uuid for main " + rawDevice));
        }
        // The plain connect of the chosen device, reached by every path that did not return.
        if (!skipDefaultConnect) {
            promptDeviceAction(host, rawDevice, promptForDeviceDisconnect, callback, false);
        }
    }

    /**
     * Indicates whether or not the given device is a WDTV Device
     */
    private boolean isWdTvDevice(final ConnectableDevice connectableDevice) {
        // Same text is used for the name and the service id in matchesDeviceInfo.
        return matchesDeviceInfo(connectableDevice, "wd tv", "wd tv");
    }

    /**
     * Clears the media notification
     */
    private void clearNotification() {
        MediaNotificationHelper.clear();
    }

    /**
     * Indicates whether any activity is currently resumed
     */
    private boolean hasActiveActivities() {
        // activityCount is only changed on the UI thread, hence the assertion.
        ActivityUtils.assertUiThread();
        return activityCount > 0;
    }

    /**
     * Subscribes to media info changes, or requests the media info if subscribing isn't possible
     */
    private void subscribeToMediaInfo() {
        // mediaInfoListener being non-null marks the subscription as done; onDeviceDisconnected
        // clears it. When subscription is not possible the field stays null, so pollMediaInfo
        // passes null and requestMediaInfo substitutes a fresh MediaInfoListener.
        AppUtils.log("subscribeToMediaInfoEvents");
        if (isConnected() && mediaInfoListener == null) {
            if (canSubscribeMediaInfo()) {
                mediaInfoListener = new MediaInfoListener();
                final MediaPlayer mb = getMediaPlayer();
                if (mb != null) {
                    mb.subscribeMediaInfo(mediaInfoListener);
                } else {
                    pollMediaInfo();
                }
            } else {
                pollMediaInfo();
            }
        }
    }

    /**
     * Queues a media info request; requests are batched and sent together.
     *
     * @param player   The player to ask
     * @param callback The callback to be notified
     */
    private void requestMediaInfo(final MediaPlayer player, final MediaPlayer.MediaInfoListener callback) {
        // The batching pipeline is built once, on the first request. buffer with a debounce of the
        // same subject collects requests until 1 000 ms pass with no new one: calls at 0, 300 and
        // 700 ms give one device request near 1 700 ms with three callbacks.
        if (mediaInfoDisposable == null) {
            mediaInfoDisposable = mediaInfoListeners.doOnEach(new Consumer<Notification<MediaPlayer.MediaInfoListener>>() {
                @Override
                public void accept(Notification<MediaPlayer.MediaInfoListener> notification) throws Exception {
                }
            }).buffer(mediaInfoListeners.debounce(1000L, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaPlayer.MediaInfoListener>>() {
                @Override
                public void accept(final List<MediaPlayer.MediaInfoListener> callbacks) throws Exception {
                    // The connection is checked when the batch is sent, not when the request was
                    // queued.
                    if (isConnected()) {
                        Log.i(TAG, "Request media info for listeners: " + callbacks.size());
                        getMediaControl();
                        hasCapability("MediaControl.Position");
                        // The player is resolved when the batch is sent, as for position and duration.
                        final MediaPlayer mb = getMediaPlayer();
                        // No player means the batch gets no answer at all.
                        if (mb != null) {
                            mb.getMediaInfo(getMediaInfo2(), new MediaPlayer.MediaInfoListener() {
                                @Override
                                public void onError(ServiceError error) {
                                    for (MediaPlayer.MediaInfoListener c : callbacks) {
                                        // Callbacks receive null instead of the device error.
                                        c.onError(null);
                                    }
                                }

                                @Override
                                public void onSuccess(MediaInfo info) {
                                    for (MediaPlayer.MediaInfoListener c : callbacks) {
                                        c.onSuccess(info);
                                    }
                                }
                            });
                        }
                    } else {
                        Log.i(TAG, "Request media info not connected");
                        for (MediaPlayer.MediaInfoListener c : callbacks) {
                            c.onError(null);
                        }
                    }
                }
            });
        }
        // A null callback gets a fresh MediaInfoListener, so the answer still updates the current
        // media info.
        final MediaPlayer.MediaInfoListener listener = callback == null ? new MediaInfoListener() : callback;
        mediaInfoListeners.onNext(listener);
    }

    /**
     * Subscribes to the play state, or falls back to polling it
     */
    private void ensurePlayStateSubscription() {
        // playStateListener non-null means the subscription exists; onDeviceDisconnected clears it
        // so the next device subscribes again.
        if (playStateListener == null && isConnected()) {
            final MediaControl control = getMediaControl();
            if (control != null && isPlayStateSubscribed()) {
                // The listener is stored in the field in the same expression that subscribes it;
                // notifyUserStopped later pushes Finished through it.
                control.subscribePlayState(playStateListener = new DefaultPlayStateListener(null));
            } else {
                // Without a subscription, polling starts, or startPending is set when polling is
                // impossible, and the request right after then answers Playing.
                startStatePolling();
                requestPlayState(null, true);
            }
        }
    }

    /**
     * Subscribes to position and duration updates where supported
     */
    private void subscribePositionAndDuration() {
        // Does nothing when not connected. Subscriptions are made on every connect and not kept,
        // and their listeners have no delegate, so updates only refresh lastPosition, lastDuration
        // and the listeners of this class.
        if (isConnected()) {
            final MediaControl control = getMediaControl();
            // A LocalMediaControl gets no subscription even when it reports the capability.
            if (control != null & hasCapability("MediaControl.Position.Subscribe") && !(control instanceof LocalMediaControl)) {
                control.subscribePosition(new PositionListener(null));
            }
            if (control != null && hasCapability("MediaControl.Duration.Subscribe") && !(control instanceof LocalMediaControl)) {
                // Each DurationListener compares against lastDuration, so repeated equal values do
                // not notify.
                control.subscribeDuration(new DurationListener(null));
            }
        }
    }

    /**
     * Handles the disconnect of a device unless one of its services is still connected
     *
     * @param device The disconnected device
     */
    private void onDeviceDisconnected(final ConnectableDevice device) {
        // The argument is only logged; the still-connected check below looks at connectedDevice.
        Log.w(TAG, "Device disconnected " + device);
        if (connectedDevice != null) {
            // A device can run several services at once. The disconnect is ignored while any
            // service of the current device is still ready (DeviceService.isConnected is true for
            // every service that does not track its connection).
            for (DeviceService service : connectedDevice.getServices()) {
                // With no connected device the loop is skipped and the cleanup runs.
                if (service.isReady()) {
                    Log.w(TAG, "One service still connected " + service.getServiceName() + " ignoring disconnect");
                    return;
                }
            }
        }
        // The assertion comes after the early return, so an ignored disconnect on another thread
        // does not trip it.
        ActivityUtils.assertUiThread();
        // Listeners get Idle before the state is cleared.
        notifyPlayState(PlayState.Idle);
        cancelPoll();
        // Clearing the cached player, control and listeners makes the next device resolve its own
        // services instead of reusing this one's.
        pairingController = null;
        connectedDevice = null;
        mediaControl = null;
        mediaPlayer = null;
        playStateListener = null;
        mediaInfoListener = null;
        startPending = false;
        // With lastPlayStatus null the next report counts as a change and triggers a media info
        // request.
        lastPlayStatus = null;
        refreshPickerState();
        // Hides the mini controller, ends the notification and forgets position and duration.
        onMediaNotPlaying();
        for (final CastEventListener listener : listeners) {
            try {
                listener.onDisconnected(device);
            } catch (Throwable t) {
                Log.w(TAG, "Failure notifying consumer of error " + listener, t);
            }
        }
        // Forgetting the stored device keeps a later reconnect from choosing the device that just
        // went away.
        clearLastDevice();
    }

    /**
     * Subscribes to volume changes of the device where supported
     */
    private void subscribeToVolume(final ConnectableDevice device) {
        // Needs VolumeControl.Set and VolumeControl.Get as well as VolumeControl.Subscribe;
        // reported levels go through setVolume.
        if (canControlVolume() && hasVolumeSubscribe(device)) {
            final VolumeControl vc = getVolumeControl();
            if (vc != null) {
                vc.subscribeVolume(new VolumeControl.VolumeListener() {
                    @Override
                    public void onError(ServiceError error) {
                    }

                    @Override
                    public void onSuccess(Float level) {
                        setVolume(level);
                    }
                });
            }
        }
    }

    /**
     * Requests the media info if the player supports it
     */
    private void pollMediaInfo() {
        // Despite the name this is a single request, queued into the one-second batch.
        if (hasMediaPlayerCapability("MediaPlayer.MediaInfo.Get")) {
            final MediaPlayer mb = getMediaPlayer();
            if (mb != null) {
                requestMediaInfo(mb, mediaInfoListener);
            }
        }
    }

    /**
     * Starts polling the play state, or assumes playback when it can't be polled
     */
    private void startStatePolling() {
        // When polling cannot run, playback is assumed to be going, which makes requestPlayState
        // answer Playing.
        if (!ensurePolling()) {
            startPending = true;
        }
    }

    /**
     * Called when the device is ready to be used
     *
     * @param device The device
     */
    private void onDeviceReady(final ConnectableDevice device) {
        // Must run on the UI thread; DeviceEventListener posts here for that reason.
        ActivityUtils.assertUiThread();
        connectTime = System.currentTimeMillis();
        connectedDevice = device;
        // TV app and web receiver launchers are reset so the new device starts with fresh launch
        // state.
        resetTvAppLaunchers();
        // The device id is saved under "connectsdkhelper.lastdevice"; clearLastDevice removes it.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("connectsdkhelper.lastdevice", device.getId()).apply();
        // Receiver messages are subscribed only on isCastCapable devices whose resolved player is
        // a cast or web receiver player; other outcomes are reported.
        if (isDeviceReady(device)) {
            AppUtils.log("deviceIsReady");
            final MediaPlayer mb = getMediaPlayer();
            if (isPlayerCapable(mb)) {
                if (mb != null) {
                    mb.subscribeMessages(new MediaPlayer.MessageReceivedListener() {
                        @Override
                        public void onError(ServiceError error) {
                            Log.w(TAG, "Got message error ", error);
                        }

                        @Override
                        public void onSuccess(String message) {
                            Log.i(TAG, "Got message " + message);
                            try {
                                JSONObject object = new JSONObject(message);
                                // korzEnabled changes only while the current media is HLS or DASH:
                                // {"korzEnabled":true} during an m3u8 stream sets true, the same
                                // message during an mp4 leaves the flag unchanged. A non-boolean
                                // value throws JSONException and is reported.
                                if (object.has("korzEnabled") && isCurrentMediaSupported()) {
                                    korzEnabled = object.getBoolean("korzEnabled");
                                }
                            } catch (JSONException e) {
                                AppUtils.reportException(new Exception("Unable to parse " + message, e));
                                Log.w(TAG, e);
                            }
                        }
                    });
                } else {
                    final boolean connected = device.isConnected();
                    Log.w(TAG, "MediaPlayer is null for some reason: " + connected);
                    AppUtils.reportException(new Exception("Mediaplayer is null : " + connected));
                    AppUtils.logEvent("mediaplayernull", String.valueOf(connected), null);
                }
            } else {
                Log.w(TAG, "MediaPlayer is not cast device for some reason: " + mb);
                AppUtils.reportException(new Exception("Mediaplayer is not cast device " + mb));
                AppUtils.logEvent("mediaplayernotcc", mb == null ? "null" : mb.getClass().getSimpleName(), null);
            }
        }
        // Runs for every ready device, cast capable or not, and only after connectedDevice is set.
        onDeviceConnected(device);
        subscribeToVolume(device);
        final String description = device.getModelDescription();
        // The model description labels the event, or the model name when the description is empty;
        // the second value is the manufacturer, or the model number when that is empty.
        final String label = TextUtils.isEmpty(description) ? device.getModelName() : description;
        final String manufacturer = device.getManufacturer();
        AppUtils.logEvent("connected", label, TextUtils.isEmpty(manufacturer) ? device.getModelNumber() : manufacturer);
    }

    /**
     * Declining the app offer connects the chosen device directly and, if the box was checked,
     * stores NEVER so later connects skip the offer.
     */
    private void onWebOsDlnaNo(Bundle bundle, Activity host, ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        dialog.dismiss();
        bundle.putBoolean("app", false);
        AppUtils.logEvent("webosFoundDLNAYesNo", bundle);
        promptDeviceAction(host, device, resume, callback, false);
        setPromptPreference(NetworkState.PromptMode.NEVER, remember);
    }

    /**
     * Sends the notification status
     */
    private void notifyNotificationStatus(PlayState status) {
        // Statuses go to MediaNotificationHelper unchanged.
        MediaNotificationHelper.updateForStatus(status);
    }

    /**
     * Launches the given app on the device through DIAL
     */
    private void launchDialApp(final ConnectableDevice device, final String appName, final boolean sendLaunchParameter, final boolean useDefaultParameter, final String server) {
        // Without a DialService capability nothing is launched. appName serves as both name and
        // id.
        final DialService dialService = device.getCapability(DialService.class);
        if (dialService != null) {
            final DialLaunchParams launchInfo = new DialLaunchParams();
            launchInfo.setName(appName);
            launchInfo.setId(appName);
            // No parameter when sendLaunchParameter is false; otherwise the default parameter from
            // CookieUtils, or "code=" followed by the server url. The result is only logged.
            dialService.launchApp(launchInfo, sendLaunchParameter ? useDefaultParameter ? CookieUtils.getLaunchParameter() : "code=" + server : null, new DialService.LaunchListener() {
                @Override
                public void onError(ServiceError error) {
                    Log.i(TAG, "Result of dial launch ", error);
                }

                @Override
                public void onSuccess(DialLaunchResult result) {
                    Log.i(TAG, "Result of dial launch " + result);
                }
            });
        }
    }

    /**
     * Accepting launches the receiver app through the TV app device and DIAL companion, and with
     * the box checked stores ALWAYS.
     */
    private void onAppleTvYes(Bundle bundle, Activity host, ConnectableDevice tvAppDevice, ConnectableDevice dialDevice, ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        bundle.putBoolean("app", true);
        dialog.dismiss();
        connectAndLaunch(host, true, tvAppDevice, dialDevice, device, resume, callback, "com.garvelin.cast.receiver", true, false, false, false);
        setPromptPreference(NetworkState.PromptMode.ALWAYS, remember);
        AppUtils.logEvent("appleTVYesNo", bundle);
    }

    /**
     * Checks that the seek moved the playback close to the requested position, retrying if not
     */
    private void verifyResumePosition(final int position, final int tries) {
        // Checks the seek through a fresh position request, which joins the one-second position
        // batch.
        requestPosition(new MediaControl.PositionListener() {
            @Override
            public void onError(ServiceError error) {
                Log.w(TAG, "Resume: Error getting position, trying again");
                scheduleSeekRetryFor(position, tries);
            }

            @Override
            public void onSuccess(Long current) {
                // The seek counts as done when the reported position is within 60 000 ms below the
                // target or anywhere above it: target 300 000 with 250 000 reported passes (310
                // 000 ≥ 300 000), 200 000 retries, and a null position also retries.
                if (current != null && current + 60000L >= position) {
                    Log.w(TAG, "Resume: Looks like resume worked, new postion is " + current + " and requested was " + position);
                } else {
                    Log.w(TAG, "Resume: Retrying resume because position is " + current + " and needs to be " + position);
                    scheduleSeekRetryFor(position, tries);
                }
            }
        });
    }

    /**
     * Same as the other acceptances, with the webOS app name and the server code as launch
     * parameter.
     */
    private void onWebOsDlnaYes(Bundle bundle, Activity host, ConnectableDevice tvAppDevice, ConnectableDevice dialDevice, ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        bundle.putBoolean("app", true);
        AppUtils.logEvent("webosFoundDLNAYesNo", bundle);
        dialog.dismiss();
        connectAndLaunch(host, true, tvAppDevice, dialDevice, device, resume, callback, "com.garvelin.cast.webvideo", true, false, false, false);
        setPromptPreference(NetworkState.PromptMode.ALWAYS, remember);
    }

    /**
     * Resets the TV app and web receiver launchers
     */
    private void resetTvAppLaunchers() {
        // Called from onDeviceReady so launch state from an earlier device is dropped.
        WebReceiverLauncher.reset();
        NetworkState.reset();
    }

    private boolean isDeviceActive(final ConnectableDevice device) {
        // Parsed as (device non-null and connected) or a pairing controller present; a pending
        // pairing counts as connected even with no device.
        return device != null && device.isConnected() || pairingController != null;
    }

    /**
     * Declining connects the chosen device directly; the NEVER choice is stored only if the box
     * was checked.
     */
    private void onNetcastNo(Bundle bundle, Activity host, final ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        dialog.dismiss();
        bundle.putBoolean("app", false);
        promptDeviceAction(host, device, resume, callback, false);
        AppUtils.logEvent("netcastYesNo", bundle);
        setPromptPreference(NetworkState.PromptMode.NEVER, remember);
    }

    /**
     * Indicates whether the device is a webOS device or looks like one
     */
    private boolean isWebOsDevice2(final ConnectableDevice device) {
        // A "webOS TV" service is enough; otherwise any service description whose model name
        // contains "webos", or a friendly name containing " webos " with spaces, in lower case.
        if (isWebOsDevice(device)) {
            return true;
        }
        final String name = device.getFriendlyName();
        for (DeviceService service : device.getServices()) {
            final ServiceDescription info = service.getServiceDescription();
            if (info != null && info.getModelName() != null && info.getModelName().toLowerCase(Locale.ENGLISH).contains("webos")) {
                return true;
            }
        }
        // The spaces matter: "Living Room webOS TV" matches, while "webOS TV" does not because the
        // word has no leading space.
        return name == null ? false : name.toLowerCase(Locale.ENGLISH).contains(" webos ");
    }

    /**
     * Uses the Netcast app name with the server code as launch parameter.
     */
    private void onNetcastYes(Bundle bundle, Activity host, ConnectableDevice tvAppDevice, ConnectableDevice dialDevice, ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        bundle.putBoolean("app", true);
        dialog.dismiss();
        connectAndLaunch(host, true, tvAppDevice, dialDevice, device, resume, callback, "Web Video Caster", true, false, false, false);
        setPromptPreference(NetworkState.PromptMode.ALWAYS, remember);
        AppUtils.logEvent("netcastYesNo", bundle);
    }

    /**
     * Declining connects the chosen device directly.
     */
    private void onTizenNo(Bundle bundle, Activity host, final ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        dialog.dismiss();
        bundle.putBoolean("app", false);
        promptDeviceAction(host, device, resume, callback, false);
        setPromptPreference(NetworkState.PromptMode.NEVER, remember);
        AppUtils.logEvent("tizenYesNo", bundle);
    }

    /**
     * Tizen sends no DIAL parameter; launchTizen makes connectAndLaunch use TizenLauncher.
     */
    private void onTizenYes(Bundle bundle, Activity host, ConnectableDevice tvAppDevice, ConnectableDevice dialDevice, ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        bundle.putBoolean("app", true);
        dialog.dismiss();
        connectAndLaunch(host, true, tvAppDevice, dialDevice, device, resume, callback, "com.garvelin.cast.webvideo", false, true, false, false);
        setPromptPreference(NetworkState.PromptMode.ALWAYS, remember);
        AppUtils.logEvent("tizenYesNo", bundle);
    }

    /**
     * Sets the volume on the UI thread
     */
    private void sendVolume(final ResponseListener<Object> listener, final float level) {
        // Posts a VolumeSetter carrying this instance, level and listener to the UI thread.
        ActivityUtils.runOnUiThread(new VolumeSetter(this, level, listener));
    }

    /**
     * Declining connects the chosen device directly.
     */
    private void onFireTvNo(Bundle bundle, Activity host, final ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        dialog.dismiss();
        bundle.putBoolean("app", false);
        promptDeviceAction(host, device, resume, callback, false);
        setPromptPreference(NetworkState.PromptMode.NEVER, remember);
        AppUtils.logEvent("fireTVYesNo", bundle);
    }

    /**
     * FireTV uses the default launch parameter and asks for launch tracking.
     */
    private void onFireTvYes(Bundle bundle, Activity host, ConnectableDevice tvAppDevice, ConnectableDevice dialDevice, ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        bundle.putBoolean("app", true);
        dialog.dismiss();
        connectAndLaunch(host, true, tvAppDevice, dialDevice, device, resume, callback, "com.garvelin.cast.receiver", true, false, true, true);
        setPromptPreference(NetworkState.PromptMode.ALWAYS, remember);
        AppUtils.logEvent("fireTVYesNo", bundle);
    }

    /**
     * Estimates the current position from the last known position and the time it was received
     */
    private long calculatePosition(long position, long time) {
        // The stored lastPosition overrides the arguments whenever it is above 0 with a valid
        // time; a stored position of exactly 0 does not.
        long knownPosition = lastPosition;
        long knownTime = lastPositionTime;
        if (knownPosition > 0L && knownTime >= 0L) {
            position = knownPosition;
            time = knownTime;
        }
        // Extrapolates by elapsed wall-clock time times the playback rate: 60 000 ms seen 2 000 ms
        // ago at rate 1.5 gives 63 000. The estimate advances whatever the play state is; a
        // negative input gives -1.
        return position >= 0L && time >= 0L ? position + (long) ((System.currentTimeMillis() - time) * getPlaybackRate()) : -1L;
    }

    /**
     * Declining connects the chosen device directly.
     */
    private void onAppleTvNo(Bundle bundle, Activity host, final ConnectableDevice device, boolean resume, ConnectCallback callback, DialogInterface dialog, int which, boolean remember) {
        dialog.dismiss();
        bundle.putBoolean("app", false);
        promptDeviceAction(host, device, resume, callback, false);
        setPromptPreference(NetworkState.PromptMode.NEVER, remember);
        AppUtils.logEvent("appleTVYesNo", bundle);
    }

    /**
     * Schedule another seek attempt
     *
     * @param position Position to seek
     * @param tries    Number of retries
     */
    private void scheduleSeekRetryFor(final int position, final int tries) {
        // Runs on the main handler, so seekToPosition and the toast run on the UI thread.
        ActivityUtils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Retries continue while tries is at most 240, each 1 500 ms after the previous
                // check: longer than requestPosition's 1 000 ms quiet time, so the position each
                // check asks for comes before the next one. Starting from 0, that gives up after
                // about 241 attempts, which is at least two minutes, and then shows the
                // unable-to-resume toast.
                if (tries <= 240) {
                    seekToPosition(position, tries + 1);
                } else {
                    Log.w(TAG, "Resume: Unable to seek again " + tries);
                    // After the last try the user sees unable_to_resume and the seek is abandoned.
                    Toast.makeText(appContext, appContext.getString(R.string.unable_to_resume), Toast.LENGTH_LONG).show();
                }
            }
        }, 1500L);
    }

    /**
     * Launches the app on a webOS device, falling back to DIAL on failure.
     */
    private void startWebOs(final ConnectableDevice webOsDevice, final ConnectableDevice dialDevice, final String appName, final boolean sendLaunchParameter, final boolean useDefaultParameter, final String server) {
        // The webOS launcher connects by websocket to port 3000 (or the setting "webos.port") at the device IP.
        final String webosWS = "ws://" + webOsDevice.getIpAddress() + ":" + System.getProperty("webos.port", "3000");
        // A device address that does not form a valid URI is reported, and no launch is made, not
        // even through DIAL.
        try {
            // A websocket failure falls back to a DIAL launch on the DIAL companion with the same
            // parameters; success needs no action.
            final WebOsClient.ConnectionCallback launchCallback = new WebOsClient.ConnectionCallback() {
                @Override
                public void onFailure() {
                    Log.w(TAG, "Webos failure");
                    launchDialApp(dialDevice, appName, sendLaunchParameter, useDefaultParameter, server);
                }

                @Override
                public void success() {
                }
            };
            // The DIAL companion's uuid is preferred, the webOS device's used when it has none.
            final String deviceUuid = dialDevice.getUuid() == null ? webOsDevice.getUuid() : dialDevice.getUuid();
            new WebOsClient(new URI(webosWS), appName, server, deviceUuid, launchCallback).connect();
        } catch (URISyntaxException e) {
            Log.w(TAG, e);
            AppUtils.reportException(e);
        }
    }

    /**
     * Seeks to the position once the player reports a valid status and position
     *
     * @param position Position to seek to
     * @param attempt  The number of attempts so far
     */
    private void seekToPosition(final int position, final int attempt) {
        // Seeks only once playback has really started: a valid (connected and active) status and a
        // last position above 500 ms. Status Playing with 200 ms requests a position and retries
        // after 1 500 ms; Buffering with 4 000 ms seeks and then verifies.
        final PlayState status = getLastPlayStatus();
        Log.w(TAG, "Resume: Seek attempt got status " + status);
        if (isValidStatus(status)) {
            Log.w(TAG, "Resume: Got valid status for check " + status);
            final long currentPosition = getLastPosition();
            if (currentPosition > 500L) {
                Log.w(TAG, "Resume: Got current position, will attempt to seek to " + position + " current " + currentPosition);
                seekAndRefresh(position);
                // Verification asks for the position again and retries through
                // scheduleSeekRetryFor with the same try count when the seek did not land.
                verifyResumePosition(position, attempt);
            } else {
                Log.w(TAG, "Resume: Got current position, but it is not high enough, will try again " + position + " currentPosition");
                requestPosition(null);
                retrySeek(position, attempt);
            }
        } else {
            Log.w(TAG, "Resume: Going to attempt to seek again because of status " + status);
            retrySeek(position, attempt);
        }
    }

    /**
     * Sends the launch tracking event
     */
    private static void sendTrackingEvent(final String appName, final ConnectableDevice device) {
        // Sends the app name and the device id with a fixed string literal to Analytics;
        // connectAndLaunch runs this on the application executor.
        Analytics.INSTANCE.trackLaunch(appName, device.getId(), "AMAZON_APP_ID");
    }

    @Nullable
    public String getConnectedDeviceId() {
        // Returns the model name of the connected device, or null when not connected.
        if (isConnected() && connectedDevice != null) {
            return connectedDevice.getModelName();
        }
        return null;
    }

    public boolean isKorzEnabled() {
        // Set from receiver messages in onDeviceReady or through setKorzEnabled; not reset on
        // disconnect.
        return korzEnabled;
    }

    /**
     * Send a message to the receiver channel if connected to a cast device.
     */
    public void sendChannelMessage(final String message, final ResponseListener<Object> responseListener) {
        AppUtils.log("sendChannelMessage");
        // Otherwise the message is dropped and the listener is never called.
        if (isConnected() && isCastDevice()) {
            getMediaPlayer().sendMessage(message, responseListener);
        }
    }

    public void addListener(final CastEventListener listener) {
        // A CopyOnWriteArraySet ignores duplicates and lets the notify loops iterate a snapshot
        // while listeners are added or removed.
        ActivityUtils.assertUiThread();
        listeners.add(listener);
    }

    @Nullable
    public String getConnectedDeviceName() {
        // Friendly name of the connected device, or null when not connected.
        if (isConnected() && connectedDevice != null) {
            return connectedDevice.getFriendlyName();
        }
        return null;
    }

    /**
     * Notify all listeners of a media failure
     */
    public void notifyMediaFailure(final MediaInfo mediaArg, final long startArg, final long durationArg, final int errorCode, final Object errorData, final MediaPlayer player, int playSkipHosts) {
        // Unlike notifyPlayFailure the error comes as code and data, and listener failures are
        // logged and skipped.
        ActivityUtils.assertUiThread();
        for (final CastEventListener listener : listeners) {
            try {
                listener.onMediaFailure(mediaArg, startArg, durationArg, errorCode, errorData, player, playSkipHosts);
            } catch (Throwable t) {
                Log.w(TAG, "Failure notifying consumer of error " + listener, t);
            }
        }
    }

    /**
     * Apply the subtitle info to the media info
     */
    public MediaInfo applySubtitles(final Context context,
                                        final MediaInfo mediaInfo,
                                        final String subtitleURLLocal,
                                        final String chosenName) {
        // A non-empty subtitle url updates the subtitle state in DozeSettings with false.
        if (!TextUtils.isEmpty(subtitleURLLocal)) {
            DozeSettings.updateSubtitleState(context, false);
        }
        // The chosen name is both label and language; the mime type is text/vtt when the player
        // has the WebVTT capability, text/srt otherwise. The passed media info is changed in place
        // and returned.
        final SubtitleInfo.Builder sib = new SubtitleInfo.Builder(subtitleURLLocal);
        sib.setLabel(chosenName);
        sib.setLanguage(chosenName);
        sib.setMimeType("text/" + (hasWebVttSubtitles() ? "vtt" : "srt"));
        mediaInfo.setSubtitle(sib.build());
        return mediaInfo;
    }

    @Nullable
    public MediaInfo getMediaInfo2() {
        // The media the session considers current; it may be a pending play or a replacement
        // chosen by MediaInfoListener.
        return mediaInfo;
    }

    /**
     * Get the current video playback speed
     */
    public float getPlaybackRate() {
        // 1.0 when there is no player or no active media, so calculatePosition then advances at
        // real time.
        final MediaPlayer mb = getMediaPlayer();
        return mb != null && isMediaActive() ? mb.getPlaybackRate() : 1.0F;
    }

    public boolean isNetcastDevice(final ConnectableDevice connectableDevice) {
        // A service named "Netcast TV" marks the device.
        return connectableDevice.getServiceByName("Netcast TV") != null;
    }

    /**
     * Optionally connects to the first device, then launches the receiver app through webOS, Tizen or DIAL
     */
    public void connectAndLaunch(final Activity activity, final boolean connectFirst, final ConnectableDevice firstDevice, final ConnectableDevice secondDevice, final ConnectableDevice mainDevice, final boolean promptForDeviceDisconnect, final ConnectCallback callback, final String appName, final boolean sendLaunchParameter, final boolean launchTizen, final boolean useDefaultParameter, boolean trackLaunch) {
        // With connectFirst the first device, the TV app receiver, is connected through
        // promptDeviceAction with skipChooseSkipHosts set.
        if (connectFirst) {
            promptDeviceAction(activity, firstDevice, promptForDeviceDisconnect, callback, true);
        }
        // The launch needs the second device, the DIAL companion; without it only the connect
        // happens.
        if (secondDevice != null) {
            final int port = AppUtils.getPort();
            final String server = "http://" + CookieUtils.getLocalAddress(true) + (port != 30001 ? ":" + port : "");
            // A webOS-like main device is launched over websocket on the application executor,
            // falling back to DIAL; otherwise Tizen uses TizenLauncher, and the rest use DIAL
            // after 500 ms, with an analytics event first when trackLaunch is set.
            if (isWebOsDevice2(mainDevice)) {
                AppUtils.getApplication().getExecutor().execute(() -> startWebOs(mainDevice, secondDevice, appName, sendLaunchParameter, useDefaultParameter, server));
            } else if (launchTizen) {
                TizenLauncher.launch(secondDevice, server);
            } else if (trackLaunch) {
                AppUtils.getApplication().getExecutor().execute(() -> sendTrackingEvent(appName, mainDevice));
                launchDialAfterDelay(secondDevice, appName, sendLaunchParameter, useDefaultParameter, server);
            } else {
                launchDialAfterDelay(secondDevice, appName, sendLaunchParameter, useDefaultParameter, server);
            }
        }
    }

    /**
     * Last level stored by setVolume or getVolumeAndUpdate, on a 0.0 to 1.0 scale; 0 until a level
     * is known.
     */
    public float getVolumeLevel() {
        return volume;
    }

    public boolean isHostFeatureOn() {
        return host.isHostFeatureOn();
    }

    /**
     * False when there is no player.
     */
    public boolean isPlayerBusy() {
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            return mb.isBusy();
        }
        return false;
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    public boolean isRingerPaused() {
        // Each call also logs a ringPause event with the answer.
        final boolean ringerPaused = host.shouldPauseOnRing();
        AppUtils.logEvent("ringPause", String.valueOf(ringerPaused), null);
        return ringerPaused;
    }

    /**
     * Can this device set and get the volume
     */
    public boolean canControlVolume() {
        // Needs both VolumeControl.Set and VolumeControl.Get, so a device that can only set volume
        // does not count.
        return isConnected() && hasMediaPlayerCapabilityOnAny("VolumeControl.Set") && hasMediaPlayerCapabilityOnAny("VolumeControl.Get");
    }

    public boolean isInactiveStatus(final PlayState state) {
        // True when not connected or when the status is not active.
        return !isValidStatus(state);
    }

    /**
     * Notify listeners that the user stopped the currently playing video
     */
    public void notifyUserStopped() {
        // Must run on the UI thread; listener failures are logged and skipped.
        ActivityUtils.assertUiThread();
        for (final CastEventListener listener : listeners) {
            try {
                listener.onUserStoppedPlayback();
            } catch (Throwable t) {
                Log.w(TAG, "Failure notifying consumer of user stopping playback " + listener, t);
            }
        }
        // Pushes Finished through the subscription's listener, so it goes through the shared
        // status stream like a device report: stored as last status, sent to listeners, and handed
        // to onMediaNotPlaying. Without a subscription nothing is pushed.
        final DefaultPlayStateListener stateListener = playStateListener;
        if (stateListener != null) {
            // Pushes Finished once.
            stateListener.onSuccess(PlayState.Finished);
        }
    }

    public boolean canFastForward() {
        // Uses hasAnyCapability on the device, not the resolved control.
        if (isConnected()) {
            return connectedDevice.hasAnyCapability("MediaControl.FastForward");
        }
        return false;
    }

    public PlayState getLastPlayStatus() {
        // Last non-null status stored by setLastPlayStatus; null before the first report and after
        // a disconnect.
        return lastPlayStatus;
    }

    public boolean isPausedStatus() {
        // Paused, or Unknown on a "Roku Legacy" device.
        return isPausedState(getLastPlayStatus());
    }

    public boolean isPlayStateEnabled() {
        // False when not connected; otherwise the MediaControl.PlayState capability.
        if (isConnected()) {
            return hasCapability("MediaControl.PlayState");
        }
        return false;
    }

    public long getLastPosition() {
        // Raw position in milliseconds from the last report, -1 when unknown; getCurrentPosition
        // gives the extrapolated value.
        return lastPosition;
    }

    public boolean isPausedState(final PlayState status) {
        // Mirrors the Unknown handling of updatePlaybackPauseState.
        return status == PlayState.Paused || status == PlayState.Unknown && isRokuLegacy(connectedDevice);
    }

    public void selectTrack(final SubtitleTrack track, final MediaInfo mInfo) {
        // Does nothing without a player.
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            mb.setTextTrack(track, mInfo);
        }
    }

    /**
     * Indicates whether subtitles can be removed without replaying the media
     */
    public boolean canRemoveSubtitlesLive() {
        // Live switching implies live removal; otherwise the player's own support for removal
        // decides.
        if (canSwitchSubtitles()) {
            return true;
        }
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            return mb.supportsSubtitleRemoval();
        }
        return false;
    }

    public long getLastDuration() {
        // -1 when unknown; reset with the position by resetPlaybackTimes.
        return lastDuration;
    }

    public boolean isMediaActive() {
        // Active statuses only count while connected.
        return isValidStatus(getLastPlayStatus());
    }

    public void deselectTrack(final SubtitleTrack track, final MediaInfo mediaInfo) {
        // The track argument is not used; null is sent as the text track, which switches subtitles
        // off on the player.
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            mb.setTextTrack(null, mediaInfo);
        }
    }

    public boolean canSeekOrRewind() {
        // Seek capability, or the ability to start media at a position.
        return canSeek() || canStartVideo();
    }

    public String resolveMediaUrl(final MediaInfo mediaInfo) {
        // The host resolves the url; null media gives null.
        if (mediaInfo != null) {
            return host.resolveUrl(mediaInfo.getUrl());
        }
        return null;
    }

    public boolean isValidStatus(final PlayState status) {
        // Combines the connection check with isActivePlayStatus.
        return isConnected() && isActivePlayStatus(status);
    }

    /**
     * Enable or disable the given protocol
     */
    public void setProtocolEnabled(final DeviceType discoveryType, final boolean enabled) {
        // The type's enabled flag is set first, then providers are registered or unregistered.
        discoveryType.setEnabled(enabled);
        final DiscoveryManager discovery = getDiscoveryManager();
        if (enabled) {
            // Enabling registers every type that shares this type's discovery class, and
            // DeviceType.Chromecast also sets up GoogleCastHelper; a DiscoveryException is
            // reported and rethrown unchecked.
            try {
                registerDiscoveryProviders(discoveryType);
                if (discoveryType.equals(DeviceType.Chromecast)) {
                    GoogleCastHelper.setup(appContext, true);
                }
            } catch (DiscoveryManager.DiscoveryException e) {
                AppUtils.reportException(e);
                Log.w(TAG, e);
                throw new RuntimeException(e);
            }
        } else {
            // Disabling unregisters only this type's service and discovery pair.
            discovery.unregisterDeviceService(discoveryType.getServiceClass(), discoveryType.getDiscoveryClass());
        }
        // Discovery restarts keeping known devices; restartDiscovery asserts the UI thread, so
        // this must run on it.
        restartDiscovery(false);
    }

    public boolean canRewind() {
        // Uses hasAnyCapability on the device, not the resolved control.
        if (isConnected()) {
            return connectedDevice.hasAnyCapability("MediaControl.Rewind");
        }
        return false;
    }

    /**
     * Get the media control, preferring DLNA on AirPlay+DLNA devices and preferred services otherwise
     */
    protected MediaControl getMediaControl() {
        // The control is cached: once resolved it stays until onDeviceDisconnected clears it or a
        // launch session replaces it.
        if (mediaControl == null && isConnected()) {
            MediaControl dlnaMediaControl = null;
            MediaControl serviceMediaControl = null;
            boolean dlnaExists = false;
            boolean hasAirPlayService = false;
            boolean aService = false;
            // DLNA and AirPlay services are noted and skipped; among the others a service flagged
            // as preferred is a candidate.
            for (final DeviceService ds : connectedDevice.getServices()) {
                if (ds instanceof DLNAService) {
                    if (ds instanceof MediaControl) {
                        dlnaMediaControl = (MediaControl) ds;
                    }
                    dlnaExists = true;
                    continue;
                }
                if (ds instanceof AirPlayService) {
                    hasAirPlayService = true;
                    continue;
                }
                if (isAirPlayAuthorizedCheck(ds)) {
                    if (ds instanceof MediaControl) {
                        serviceMediaControl = (MediaControl) ds;
                    }
                    aService = true;
                }
            }
            // A device with both DLNA and AirPlay uses the DLNA control.
            if (dlnaExists && hasAirPlayService && dlnaMediaControl != null) {
                mediaControl = dlnaMediaControl;
            }
            // A preferred control of another service overrides that whenever DLNA or AirPlay
            // exists: DLNA, AirPlay and a preferred WebOSTVService give the WebOSTVService
            // control.
            if ((dlnaExists || hasAirPlayService) && aService && serviceMediaControl != null) {
                mediaControl = serviceMediaControl;
            }
            if (mediaControl == null) {
                // Otherwise the device picks its MediaControl capability itself.
                mediaControl = connectedDevice.getCapability(MediaControl.class);
            }
        }
        return mediaControl;
    }

    /**
     * Null, Idle and Finished are inactive; Unknown is active only on a "Roku Legacy" device; any
     * other state is active.
     */
    public boolean isActivePlayStatus(final PlayState status) {
        boolean active = false;
        if (status != null) {
            if (status == PlayState.Unknown && isRokuLegacy(connectedDevice)) {
                return true;
            }
            if (status != PlayState.Idle && status != PlayState.Finished && status != PlayState.Unknown) {
                active = true;
            }
        }
        return active;
    }

    /**
     * Sets the volume to the maximum
     */
    public void setVolumeFull() {
        // Full volume is 100 percent, sent as 1.0 through the UI thread.
        setVolumePercent(100, null);
    }

    public boolean isPlaybackSupported() {
        // False when there is no player.
        return isPlaybackSupported(getMediaPlayer());
    }

    public boolean isPlaying() {
        // Playing or Buffering only; a paused media gives false.
        return isPlayStateSupported(getLastPlayStatus());
    }

    public void setKorzEnabled(boolean korzEnabled) {
        this.korzEnabled = korzEnabled;
    }

    protected boolean isPlaybackSupported(final MediaPlayer mb) {
        // A null player gives false.
        if (mb == null) {
            return false;
        }
        return mb.isPlaybackSupported();
    }

    /**
     * Get the media player, preferring DLNA on AirPlay+DLNA devices and preferred services otherwise
     */
    public MediaPlayer getMediaPlayer() {
        // Reads the fields into locals; the result, even null, is written back to mediaPlayer at
        // the end.
        final ConnectableDevice device = connectedDevice;
        MediaPlayer player = mediaPlayer;
        // A cached non-null player is reused until onDeviceDisconnected clears it; resolution only
        // runs when none is cached and the device or a pairing controller counts as active.
        if (player == null && isDeviceActive(device)) {
            MediaPlayer dlnaPlayer = null;
            MediaPlayer servicePlayer = null;
            boolean dlnaExists = false;
            boolean hasAirPlayService = false;
            boolean aService = false;
            // Same service selection as getMediaControl: a DLNA player on devices with both DLNA
            // and AirPlay, replaced by a preferred other service's player when DLNA or AirPlay
            // exists.
            for (final DeviceService ds : device.getServices()) {
                if (ds instanceof DLNAService) {
                    if (ds instanceof MediaPlayer) {
                        dlnaPlayer = (MediaPlayer) ds;
                    }
                    dlnaExists = true;
                    continue;
                }
                if (ds instanceof AirPlayService) {
                    hasAirPlayService = true;
                    continue;
                }
                if (isAirPlayAuthorizedCheck(ds)) {
                    if (ds instanceof MediaPlayer) {
                        servicePlayer = (MediaPlayer) ds;
                    }
                    aService = true;
                }
            }
            if (dlnaExists && hasAirPlayService && dlnaPlayer != null) {
                player = dlnaPlayer;
            }
            if ((dlnaExists || hasAirPlayService) && aService && servicePlayer != null) {
                player = servicePlayer;
            }
            if (player == null && isDeviceActive(device)) {
                // Otherwise the device's own MediaPlayer capability.
                player = device.getCapability(MediaPlayer.class);
            }
        }
        mediaPlayer = player;
        return player;
    }

    public boolean isPlayStateSupported(final PlayState state) {
        // Playing or Buffering while connected; Paused does not count.
        return isConnected() && state != null && (state.equals(PlayState.Playing) || state.equals(PlayState.Buffering));
    }

    public boolean canSeek() {
        if (isConnected()) {
            // Uses hasAnyCapability on the device, not the resolved control.
            return connectedDevice.hasAnyCapability("MediaControl.Seek");
        }
        return false;
    }

    public String getMediaTitle() {
        // Title of the current media, or the playing-on text when connected without media.
        return buildMediaTitle(getMediaInfo2());
    }

    /**
     * Sets the current media information
     *
     * @param mediaInfo The new media information
     */
    public void setMediaInfo(final MediaInfo mediaInfo) {
        // Debug-only logging of the incoming, pending and replaced urls.
        if (debugEnabled) {
            if (mediaInfo != null) {
                Log.i(TAG, "info " + mediaInfo.getUrl());
            }
            if (pendingMediaInfo != null) {
                Log.i(TAG, "info from play " + pendingMediaInfo.getUrl());
            }
            Log.i(TAG, "Replacing " + pendingMediaInfo + " with " + mediaInfo);
        }
        Log.i(TAG, "setting media info " + mediaInfo + " :b: " + this.mediaInfo + ":pm:" + pendingMediaInfo);
        // No equality check: every call replaces the info, requests the play state and notifies
        // listeners.
        this.mediaInfo = mediaInfo;
        // Requesting the play state with the new info ensures the UI reflects whether the device
        // is actually playing it.
        requestPlayState(null, true);
        notifyMediaInfoChanged();
    }

    /**
     * Indicates whether or not the player can switch subtitles without replaying the media.
     */
    public boolean canSwitchSubtitles() {
        // False without a player.
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            return mb.supportsSubtitleSwitching();
        }
        return false;
    }

    /**
     * Creates a title for the provided media info
     */
    public String buildMediaTitle(final MediaInfo mInfo) {
        // The description follows the title after a space: "Movie" and "Part 2" give "Movie Part
        // 2". Without media, a connected device gives the playing_on text and its friendly name;
        // otherwise the title is empty.
        String title = "";
        if (mInfo != null) {
            if (mInfo.getDescription() != null) {
                title = " " + mInfo.getDescription();
            }
            title = mInfo.getTitle() + title;
        } else if (isConnected()) {
            title = appContext.getString(R.string.playing_on) + " " + connectedDevice.getFriendlyName();
        }
        return title;
    }

    /**
     * Initialize Google Cast if the Chromecast type is available
     *
     * @param context The context to be used
     */
    public void initCastFramework(final Context context) {
        // For DeviceType.Chromecast among enabled types, GoogleCastHelper is set up with that
        // type's enabled flag; the log reports whether it was found.
        boolean gResult = false;
        for (DeviceType dt : DeviceType.getEnabledTypes()) {
            if (dt.equals(DeviceType.Chromecast)) {
                GoogleCastHelper.setup(context, DeviceType.Chromecast.isEnabled());
                gResult = true;
            }
        }
        Log.w(TAG, "Google cast init " + gResult);
    }

    /**
     * Mutes the volume
     */
    public void setVolumeMuted() {
        // Mute is 0 percent, sent as 0.0.
        setVolumePercent(0, null);
    }

    public boolean canStartVideo() {
        // Passes 1 as the position, so for an AirPlayService player the answer is true.
        return canStartVideoAtPosition(1L);
    }

    /**
     * Get the estimated current position of the video in milliseconds, or -1 if unknown
     */
    public long getCurrentPosition() {
        // -1 until a position has been received; otherwise the extrapolated estimate from
        // calculatePosition.
        long position = lastPosition;
        long lastSeenTime = lastPositionTime;
        if (position >= 0L && lastSeenTime >= 0L) {
            return calculatePosition(position, lastSeenTime);
        }
        return -1L;
    }

    public boolean hasRokuChannel(final ConnectableDevice connectableDevice) {
        // A service named "Roku Channel" marks the device.
        return connectableDevice.getServiceByName("Roku Channel") != null;
    }

    /**
     * Used to clean up anything needed for on pause
     */
    public void onActivityPaused(final Activity activity,
                                 final CheckableImageButton selectorIn,
                                 final CastEventListener listener,
                                 final MiniController controller) {
        // One activity is expected to be resumed at a time, so a count above 0 after pausing is
        // reported.
        ActivityUtils.assertUiThread();
        if (--activityCount > 0) {
            AppUtils.reportException(new Exception("Activity count is " + activityCount + " on pause of " + activity.getClass().getSimpleName()));
        }
        // The controller and picker are only dropped when they are the ones this activity
        // registered.
        if (miniController == controller) {
            miniController = null;
        }
        clearPicker(selectorIn);
        removeListener(listener);
        // Discovery pauses only when no activity remains resumed; other cases go to the else
        // branch and are reported.
        if (discoveryManager != null && activityCount <= 0) {
            discoveryManager.onPause();
        } else {
            AppUtils.reportException(new Exception("Discovery manager is null, very odd"));
        }
        // A null controller is allowed.
        if (controller != null) {
            controller.dismissTapTarget();
        }
    }

    public MediaControls getMediaControls() {
        // One MediaControls exists per session.
        return mediaControls;
    }

    public boolean isRokuLegacyConnected() {
        // False when not connected; otherwise the device's "Roku Legacy" service.
        if (isConnected()) {
            return isRokuLegacy(connectedDevice);
        }
        return false;
    }

    /**
     * Used to resume or refresh anything needed for when the activity comes back into view
     */
    public void onActivityResumed(final AppCompatActivity activity,
                                  final CheckableImageButton selectorIn,
                                  final CastEventListener listener,
                                  final MiniController controller) {
        // Must run on the UI thread; a count still 0 or less after the increment is reported.
        ActivityUtils.assertUiThread();
        if (++activityCount <= 0) {
            AppUtils.reportException(new Exception("Activity count is " + activityCount + " on resume of " + activity.getClass().getSimpleName()));
        }
        // The controller of the newly resumed activity replaces any previous one.
        miniController = controller;
        attachPicker(selectorIn, activity);
        addListener(listener);
        // requestPlayState is false when not connected, and the UI is then reset to not playing;
        // when connected the answer arrives later through DefaultPlayStateListener.
        if (!requestPlayState(null, true)) {
            onMediaNotPlaying();
        }
        // Discovery resumes whenever an activity is resumed.
        if (discoveryManager != null && activityCount > 0) {
            discoveryManager.onResume();
        } else {
            AppUtils.reportException(new Exception("Discovery manager is null, very odd"));
        }
        // Shown for an active last status, hidden otherwise, until the new play state arrives.
        updateMiniControllerVisibility();
        if (controller != null) {
            controller.showTapTargetIfNeeded();
        }
    }

    /**
     * Ensures that the selector button is in the correct state
     */
    public void refreshPickerState() {
        // Posted to the UI thread, so it is callable from device callbacks on other threads.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button is made non-checkable in both states, and checked only when
                // connected; connectDevice makes it checkable while a connect is in progress.
                if (pickerButton != null) {
                    if (isConnected()) {
                        pickerButton.setCheckable(false);
                        pickerButton.setChecked(true);
                    } else {
                        pickerButton.setCheckable(false);
                        pickerButton.setChecked(false);
                    }
                }
            }
        });
    }

    public LiveData<Integer> getLiveSetting() {
        // The host supplies the LiveData.
        return host.getLiveSetting();
    }

    public boolean isRokuLegacy(final ConnectableDevice theDevice) {
        // A null device gives false.
        return theDevice != null && theDevice.getServiceByName("Roku Legacy") != null;
    }

    /**
     * Open the player screen, requesting the media info first if it isn't known yet
     *
     * @param activity   The context used to start the activity
     * @param options    The activity options
     * @param checkMedia Request the media info if it isn't known yet
     */
    public void openPlayerScreen(final Context activity, final Bundle options, final boolean checkMedia) {
        // Errors starting the activity are logged and shown through host.showError.
        try {
            final MediaInfo info = getMediaInfo2();
            if (info != null) {
                // Image media open ImageController, everything else PlayingActivity.
                final Class<?> playerActivity = info.getType() == MediaType.IMAGE ? ImageController.class : PlayingActivity.class;
                final Intent intent = new Intent(activity, playerActivity);
                // Activity options are passed only on TV builds.
                if (options != null && AppConfig.isTv) {
                    activity.startActivity(intent, options);
                } else {
                    activity.startActivity(intent);
                }
            } else if (checkMedia) {
                // Without media and with checkMedia, the media info is requested first; the second
                // openPlayerScreen call passes false so a missing answer cannot loop.
                requestMediaInfo(getMediaPlayer(), new MediaPlayer.MediaInfoListener() {
                    @Override
                    public void onError(final ServiceError error) {
                        // The answer is forwarded to the subscription's listener, when one exists,
                        // so the session state updates as well.
                        if (mediaInfoListener != null) {
                            mediaInfoListener.onError(error);
                        }
                    }

                    @Override
                    public void onSuccess(final MediaInfo info2) {
                        if (mediaInfoListener != null) {
                            mediaInfoListener.onSuccess(info2);
                        }
                        openPlayerScreen(activity, options, false);
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error starting activity.", t);
            host.showError(t);
        }
    }

    /**
     * Set the video playback speed
     *
     * @param speed The video playback speed
     */
    public void setPlaybackSpeed(double speed) {
        // Does nothing without a player. Success shows a toast such as "x1.5"; failure shows
        // unexpected_error with 1025; both refresh the notification one second later.
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            mb.setPlaybackRate(speed, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceError error) {
                    Log.w(TAG, error);
                    Toast.makeText(AppUtils.getApplication().getContext(), AppUtils.getApplication().getContext().getString(R.string.unexpected_error) + " - 1025", Toast.LENGTH_LONG).show();
                    scheduleRefresh();
                }

                @Override
                public void onSuccess(Object object) {
                    Toast.makeText(AppUtils.getApplication().getContext(), "x" + String.valueOf(speed), Toast.LENGTH_SHORT).show();
                    scheduleRefresh();
                }
            });
        }
    }

    public boolean canAdjustRate() {
        // False without a player.
        return canAdjustRatePlayer(getMediaPlayer());
    }

    public int getRewindSeconds() {
        // Seconds come from the host.
        return host.getRewindSeconds();
    }

    public boolean needsSpecialHandling() {
        // Parsed as (a matching device that is not Tizen) or a WD TV device.
        return isSamsungConnected() && !isTizenConnected() || isWdTvConnected();
    }

    public void setDeviceLocked(final boolean isLocked) {
        ActivityUtils.assertUiThread();
        deviceLocked = isLocked;
    }

    protected boolean canAdjustRatePlayer(final MediaPlayer mb) {
        // False without a player.
        if (mb == null) {
            return false;
        }
        return mb.canAdjustRate();
    }

    public int getForwardSeconds() {
        // Seconds come from the host.
        return host.getForwardSeconds();
    }

    /**
     * returns whether or not the player supports SRT subtitles. Returns false if not connected.
     */
    public boolean hasSrtSubtitles() {
        // SRT capability, or a DLNA device that is neither webOS nor a cast device; false when not
        // connected.
        return isConnected() && (hasMediaPlayerCapability("MediaPlayer.Subtitle.SRT") || isDlnaSupported() && !isWebOsConnected() && !isCastDevice());
    }

    public boolean canAdjustSubtitles() {
        // False without a player.
        return canSetSubtitleStyle(getMediaPlayer());
    }

    /**
     * Gets the volume control, preferring DLNA on AirPlay+DLNA devices and preferred services otherwise.
     *
     * @return The volume control. Null if not connected.
     */
    public VolumeControl getVolumeControl() {
        // Null when not connected.
        if (isConnected()) {
            VolumeControl dlnaVolumeControl = null;
            VolumeControl serviceVolumeControl = null;
            boolean dlnaExists = false;
            boolean hasAirPlayService = false;
            boolean aService = false;
            for (final DeviceService ds : connectedDevice.getServices()) {
                if (ds instanceof DLNAService) {
                    if (ds instanceof VolumeControl) {
                        dlnaVolumeControl = (VolumeControl) ds;
                    }
                    dlnaExists = true;
                    continue;
                }
                if (ds instanceof AirPlayService) {
                    hasAirPlayService = true;
                    continue;
                }
                if (isAirPlayAuthorizedCheck(ds)) {
                    if (ds instanceof VolumeControl) {
                        serviceVolumeControl = (VolumeControl) ds;
                    }
                    aService = true;
                }
            }
            // Unlike getMediaPlayer and getMediaControl, where a preferred service overrides DLNA,
            // the DLNA volume control wins here as soon as both DLNA and AirPlay exist.
            if (dlnaExists && hasAirPlayService && dlnaVolumeControl != null) {
                return dlnaVolumeControl;
            }
            // Unlike the player and the control, the volume control is not cached and is
            // recomputed on every call. The preferred service is returned only when DLNA or
            // AirPlay exists, a preferred service exists, and that service is a VolumeControl.
            if (!dlnaExists && !hasAirPlayService || !aService || serviceVolumeControl == null) {
                // Otherwise the device picks its VolumeControl capability.
                return connectedDevice.getCapability(VolumeControl.class);
            }
            return serviceVolumeControl;
        }
        return null;
    }

    public boolean isSamsungConnected() {
        // False when not connected; otherwise matchesDeviceInfo on the connected device.
        if (isConnected()) {
            return isSamsungDevice(connectedDevice);
        }
        return false;
    }

    /**
     * Plays the given video after stopping the current playback
     */
    public void playVideoStopping(final MediaInfo mediaInfo, final long playStartPosition, final long duration, final int playSkipHosts) {
        // Posts a PlayVideoTask with these arguments to the UI thread.
        AppUtils.log("PlayVideo: playVideoStoppingFirst");
        ActivityUtils.runOnUiThread(new PlayVideoTask(this, mediaInfo, playStartPosition, duration, playSkipHosts));
    }

    /**
     * Set the style of subtitles, reloading them if the player needs it and the height changed
     */
    public void setSubtitleStyle(int foreColor, int backColor, float edgeType, boolean renderColorFore, int renderColorBack, int foreIntensity, int backIntensity, int widthScale) {
        // Styles only apply while connected and while the player supports subtitles.
        AppUtils.log("setStyleOnSubtitles");
        if (isConnected() && hasActiveSubtitles()) {
            final MediaPlayer mb = getMediaPlayer();
            // The player is non-null here, since hasActiveSubtitles returned true only with a
            // player.
            mb.setSubtitleStyle(foreColor, backColor, edgeType, renderColorFore, renderColorBack, foreIntensity, backIntensity, widthScale);
            // When the player needs a reload and the "subs_height" setting differs from
            // "last_used_subs_height" (both 90 by default), the subtitles are applied again so the
            // new height takes effect.
            if (mb.needsSubtitleReload()) {
                final SharedPreferences preferences = DozeSettings.getPreferences(appContext);
                final int newHeight = preferences.getInt("subs_height", 90);
                if (preferences.getInt("last_used_subs_height", 90) != newHeight) {
                    final MediaInfo mInfo = getMediaInfo2();
                    if (mInfo != null && mInfo.getSubtitle() != null && !TextUtils.isEmpty(mInfo.getSubtitle().getUrl())) {
                        final SubtitleInfo info = mInfo.getSubtitle();
                        final String subtitleURL = info.getUrl();
                        final String name = info.getLabel();
                        // Change the timestamp so the subtitles are read again
                        Uri uri = Uri.parse(subtitleURL);
                        // The url is rebuilt without t and millis and then given a fresh millis
                        // value, so the new url differs from the old one:
                        // "sub.vtt?lang=en&millis=1" becomes "sub.vtt?lang=en&millis=<now>".
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme(uri.getScheme())
                                .encodedAuthority(uri.getAuthority())
                                .path(uri.getPath());
                        for (String paramName : uri.getQueryParameterNames()) {
                            if (paramName.equals("t")) {
                                continue;
                            }
                            if (paramName.equals("millis")) {
                                continue;
                            }
                            for (String value : uri.getQueryParameters(paramName)) {
                                builder.appendQueryParameter(paramName, value);
                            }
                        }
                        builder.appendQueryParameter("millis", String.valueOf(System.currentTimeMillis()));
                        final String finalSubtitleUrl = builder.build().toString();
                        // applySubtitleUrl stores the height just used, so a repeat call with the
                        // same height does not reload again.
                        applySubtitleUrl(appContext, name, finalSubtitleUrl);
                    }
                }
            }
        }
    }

    /**
     * False without a player.
     */
    protected boolean canSetSubtitleStyle(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return false;
        }
        return mediaPlayer.canStyleSubtitles();
    }

    /**
     * Handles volume key events.
     *
     * @param event The event
     * @return Whether or not the event was handled
     */
    public boolean handleKeyEvent(KeyEvent event) {
        // On TV builds volume keys are left to the system.
        if (AppConfig.isTv) {
            return false;
        }
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Only ACTION_DOWN of the two volume keys is consumed while volume can be controlled;
        // key-up events and other keys return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (isConnected() && canControlVolume()) {
                        volumeUp();
                        return true;
                    } else {
                        Log.e(TAG, "dispatchKeyEvent - volume up");
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (isConnected() && canControlVolume()) {
                        volumeDown();
                        return true;
                    } else {
                        Log.e(TAG, "dispatchKeyEvent - volume up");
                    }
                }
                break;
            default:
                return false;
        }
        return false;
    }

    public boolean isSamsungDevice(final ConnectableDevice connectableDevice) {
        // Uses matchesDeviceInfo with these two strings as name and service id.
        return matchesDeviceInfo(connectableDevice, "samsung", "allshare");
    }

    /**
     * Fetches the subtitles and applies them to the current media
     *
     * @param context      The context
     * @param name         The subtitle name
     * @param finalSubFile The subtitle file to fetch
     */
    public void fetchSubtitles(final Context context, String name, String finalSubFile) {
        // The fetch, including the capability checks it calls, runs on an io thread; the resulting
        // url is applied on the main thread.
        Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return SubtitleFetcher.fetch(finalSubFile, null, hasWebVttSubtitles(), hasSrtSubtitles(), true);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String subtitleURLLocal) throws Exception {
                applySubtitleUrl(context, name, subtitleURLLocal);
            }
        }, t -> logAndReport(t));
    }

    public boolean hasDeviceCapability(final String capability) {
        // False when not connected; asks the device, not the resolved player.
        if (isConnected()) {
            return connectedDevice.hasCapability(capability);
        }
        return false;
    }

    /**
     * Stops then restarts discovery
     *
     * @param clearDevices Should the devices be cleared
     */
    public void restartDiscovery(final boolean clearDevices) {
        // Must run on the UI thread. Discovery stops, the manager is reset (clearing devices when
        // asked), and starts again 2 500 ms later.
        ActivityUtils.assertUiThread();
        discoveryManager.stop();
        DiscoveryManager.getInstance().reset(clearDevices);
        ActivityUtils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                discoveryManager.start();
            }
        }, 2500L);
    }

    /**
     * Set the subtitles by url
     *
     * @param context          The context
     * @param chosen           The subtitle name
     * @param subtitleURLLocal The URL of the converted subtitles
     */
    public void applySubtitleUrl(final Context context, String chosen, String subtitleURLLocal) {
        // Needs a connection, active media and SRT or WebVTT support; otherwise nothing happens.
        if (isConnected() && isMediaActive() && isDlnaSupported2()) {
            final MediaInfo info = getMediaInfo2();
            if (info != null) {
                final MediaPlayer mplayer = getMediaPlayer();
                // The height used is recorded, so setSubtitleStyle can tell when the setting later
                // changes.
                if (mplayer != null && mplayer.needsSubtitleReload()) {
                    final SharedPreferences preferences = DozeSettings.getPreferences(appContext);
                    final int newHeight = preferences.getInt("subs_height", 90);
                    preferences.edit().putInt("last_used_subs_height", newHeight).apply();
                }
                // Players that cannot switch live are prepared for the reload that the replay
                // below causes.
                if (!canSwitchSubtitles()) {
                    mediaControls.prepareReload();
                }
                final MediaInfo updatedInfo = applySubtitles(context, info, subtitleURLLocal, chosen);
                // The replay resumes at the estimated position: an estimate of 125 000 plays the
                // updated media again from 125 000 with the last known duration.
                final long position = getCurrentPosition();
                if (!canSwitchSubtitles()) {
                    AppUtils.log("set subtitles");
                    playVideoStopping(updatedInfo, position, getLastDuration(), 0);
                } else {
                    sendSubtitleUrl(subtitleURLLocal);
                }
                SubtitleSession.getInstance().refresh(appContext, new SubtitleSession.Listener() {
                    @Override
                    public void onError(@Nullable Throwable throwable) {
                    }

                    @Nullable
                    @Override
                    public MediaInfo getMediaInfo() {
                        return getMediaInfo2();
                    }

                    @Override
                    public void onResult(@Nullable String vttUrl, @Nullable String srtUrl, boolean skipInit) {
                    }
                });
                // A position refresh is queued afterwards.
                scheduleStateRefresh();
            }
        }
    }

    /**
     * Change subtitle timing
     *
     * @param context  The context
     * @param newDelay The number of milliseconds to delay the subtitles
     */
    public void changeSubtitleTiming(final Context context, long newDelay) {
        // Cast devices with no subtitle url get the timing as a channel message; otherwise the
        // subtitle url carries the delay.
        AppUtils.log("Changing timing " + newDelay);
        final MediaInfo mediaInfo = getMediaInfo2();
        if (isCastDevice() && (mediaInfo == null || mediaInfo.getSubtitle() == null || TextUtils.isEmpty(mediaInfo.getSubtitle().getUrl()))) {
            sendSubtitleTiming(newDelay);
        } else {
            final SubtitleInfo info = mediaInfo == null ? null : mediaInfo.getSubtitle();
            if (info != null && info.getUrl() != null) {
                final String currentSubURL = info.getUrl();
                final String name = info.getLabel();
                // The url is rebuilt without t and millis, then given t and a fresh millis: a
                // delay of 1 500 gives "...?t=1500&millis=<now>". applySubtitleUrl then replays
                // the media or switches subtitles live.
                Uri uri = Uri.parse(currentSubURL);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme(uri.getScheme())
                        .encodedAuthority(uri.getAuthority())
                        .path(uri.getPath());
                for (String paramName : uri.getQueryParameterNames()) {
                    if (paramName.equals("t")) {
                        continue;
                    }
                    if (paramName.equals("millis")) {
                        continue;
                    }
                    for (String value : uri.getQueryParameters(paramName)) {
                        builder.appendQueryParameter(paramName, value);
                    }
                }
                builder.appendQueryParameter("t", String.valueOf(newDelay));
                builder.appendQueryParameter("millis", String.valueOf(System.currentTimeMillis()));
                applySubtitleUrl(context, name, builder.build().toString());
            } else {
                // Media without subtitle info cannot take a timing; this is only reported.
                AppUtils.reportException(new Exception("Attempting to set timing on media info without subtitle info for device " + connectedDevice));
            }
        }
    }

    public boolean hasActiveSubtitles() {
        // False without a player.
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            return mb.supportsSubtitles();
        }
        return false;
    }

    /**
     * Register the discovery providers of all types sharing the given type's discovery provider
     */
    protected void registerDiscoveryProviders(final DeviceType discoveryType) throws DiscoveryManager.DiscoveryException {
        // Every type whose discovery class equals the given type's registers its service class, so
        // types sharing a discovery provider are enabled together.
        for (final DeviceType t : DeviceType.values()) {
            if (t.getDiscoveryClass() != null && t.getServiceClass() != null && t.getDiscoveryClass().equals(discoveryType.getDiscoveryClass())) {
                Log.i(TAG, "Scanning for " + t.getDiscoveryClass() + " for " + t.getServiceClass());
                discoveryManager.registerDeviceService(t.getServiceClass(), t.getDiscoveryClass());
            }
        }
    }

    public boolean canGetMediaInfo2() {
        // False without a player.
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            return mb.supportsMediaInfo();
        }
        return false;
    }

    /**
     * Attach the device picker button
     */
    public void attachPicker(final CheckableImageButton remoteDeviceButton, final AppCompatActivity activity) {
        // Must run on the UI thread. The activity is held weakly, so the click listener does not
        // keep it alive.
        ActivityUtils.assertUiThread();
        pickerButton = remoteDeviceButton;
        final WeakReference<AppCompatActivity> activityRef = new WeakReference<>(activity);
        if (remoteDeviceButton != null) {
            remoteDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // If the button was cleared since attaching, for example by clearPicker, the
                    // clicked view becomes the picker again.
                    if (getInstance(null).pickerButton == null) {
                        getInstance(null).pickerButton = (CheckableImageButton) v;
                    }
                    refreshPickerState();
                    // A collected activity passes null, which openDevicePicker ignores.
                    openDevicePicker(activityRef.get(), false, null);
                }
            });
            refreshPickerState();
        }
    }

    /**
     * Opens the device picker, or the disconnect dialog if already connected.
     */
    public void openDevicePicker(final AppCompatActivity activity, final boolean promptForDeviceDisconnect, final ConnectCallback connectCallback) {
        // A null or finishing activity is ignored. A connected session shows the disconnect
        // dialog; otherwise the device picker.
        if (activity != null && !activity.isFinishing()) {
            if (isConnected()) {
                showDisconnectDialog(activity);
            } else {
                showDevicePicker(activity, promptForDeviceDisconnect, connectCallback);
            }
        }
    }

    /**
     * Indicates whether SRT or WebVTT subtitles are supported
     */
    public boolean isDlnaSupported2() {
        // Must run on the UI thread.
        ActivityUtils.assertUiThread();
        return hasSrtSubtitles() || hasWebVttSubtitles();
    }

    /**
     * Indicates whether any service description of the device matches the given details
     */
    protected boolean matchesDeviceInfo(final ConnectableDevice connectableDevice, final String name, final String serviceId) {
        boolean match = false;
        for (final DeviceService ds : connectableDevice.getServices()) {
            final ServiceDescription sd = ds.getServiceDescription();
            // The name is compared against the manufacturer, the friendly name and the model.
            // serviceId is compared against the service id. All comparisons are lowercase contains checks,
            // and the first matching service ends the loop. A service without a description does
            // not match.
            if (sd != null && (sd.getManufacturer() != null && sd.getManufacturer().toLowerCase(Locale.ENGLISH).contains(name)
                    || sd.getServiceID() != null && sd.getServiceID().toLowerCase(Locale.ENGLISH).contains(serviceId)
                    || sd.getFriendlyName() != null && sd.getFriendlyName().toLowerCase(Locale.ENGLISH).contains(name)
                    || sd.getModelName() != null && sd.getModelName().toLowerCase(Locale.ENGLISH).contains(name))) {
                match = true;
            } else {
                match = false;
            }
            if (match) {
                break;
            }
        }
        // A device with no services gives false.
        return match;
    }

    public boolean supportsSrtSubtitles() {
        // Stricter than hasSrtSubtitles: needs a DLNA device and the SRT capability.
        if (isConnected() && isDlnaSupported()) {
            return hasMediaPlayerCapability("MediaPlayer.Subtitle.SRT");
        }
        return false;
    }

    public void removeListener(final CastEventListener listener) {
        // Must run on the UI thread.
        ActivityUtils.assertUiThread();
        listeners.remove(listener);
    }

    /**
     * Clears the notification unless media is active
     *
     * @return Whether the notification was updated for removal
     */
    protected boolean checkIfNotificationShouldBeRemoved(Context context) {
        // The context argument is not used. Not connected pushes Finished; connected but inactive
        // pushes the last status, which may be null; active media leaves the notification and
        // returns false.
        AppUtils.log("checkIfNotificationShouldBeRemoved()");
        if (!isConnected()) {
            notifyNotificationStatus(PlayState.Finished);
            return true;
        }
        if (!isMediaActive()) {
            notifyNotificationStatus(getLastPlayStatus());
            return true;
        }
        return false;
    }

    public boolean isTvAppReceiverConnected() {
        // False with no device; otherwise the device's "TVAppReceiverService" service.
        return connectedDevice != null && isTvAppReceiver(connectedDevice);
    }

    /**
     * Removes the subtitles from the current video
     */
    public void removeSubtitles() {
        // Needs a connection, active media and SRT or WebVTT support.
        if (isConnected() && isMediaActive() && isDlnaSupported2()) {
            final MediaInfo info = getMediaInfo2();
            if (info != null) {
                final boolean canRemoveLive = canRemoveSubtitlesLive();
                if (!canRemoveLive) {
                    mediaControls.prepareReload();
                }
                // The subtitle is removed from the current media info in both branches.
                info.setSubtitle(null);
                final long position = getCurrentPosition();
                final long duration = getLastDuration();
                // Without live removal the media plays again from the estimated position, after
                // prepareReload; with it the player just stops subtitles.
                if (!canRemoveLive) {
                    AppUtils.log("remove subtitles");
                    playVideoStopping(info, position, duration, 0);
                } else {
                    resumePlayback();
                }
            }
        }
    }

    /**
     * Show the pairing dialog
     */
    public void showPairingDialog(Activity activity, final ConnectableDevice connectableDevice, final DeviceService.PairingType pairingType) {
        // Must run on the UI thread. A new dialog is created only when none is showing.
        ActivityUtils.assertUiThread();
        final Dialog currentDialog = pairingDialog;
        if (currentDialog == null || !currentDialog.isShowing()) {
            // FIRST_SCREEN gets the first-screen dialog, PIN_CODE and MIXED the pin dialog; other
            // types create nothing.
            switch (pairingType) {
                case FIRST_SCREEN:
                    pairingDialog = createFirstScreenDialog(activity, connectableDevice);
                    break;
                case PIN_CODE:
                case MIXED:
                    pairingDialog = createPinCodeDialog(activity, connectableDevice);
                    break;
                default:
                    break;
            }
            if (pairingDialog != null) {
                // Dismissal drops the reference so the next pairing request can show a dialog
                // again.
                pairingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        pairingDialog = null;
                    }
                });
                pairingDialog.show();
            }
        }
    }

    @NonNull
    public boolean isTvAppReceiver(final ConnectableDevice connectableDevice) {
        // A service named "TVAppReceiverService" marks the device.
        return connectableDevice.getServiceByName("TVAppReceiverService") != null;
    }

    /**
     * Requests a position update.
     */
    public void scheduleStateRefresh() {
        // Only a position request, which joins the one-second batch.
        requestPosition(null);
    }

    public boolean isTizenConnected() {
        // False with no device.
        if (connectedDevice != null) {
            return isTizen(connectedDevice);
        }
        return false;
    }

    /**
     * Lowers the current volume level
     */
    public void volumeDown() {
        // Starts on a background runner; getVolumeAndUpdate then reads the level on the UI thread.
        ActivityUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                getVolumeAndUpdate(new VolumeControl.VolumeListener() {
                    @Override
                    public void onError(ServiceError error) {
                    }

                    @Override
                    public void onSuccess(Float level) {
                        // Levels above 1.0 are ignored. The step is 0.05, floored at 0: 0.03
                        // becomes 0.0, 0.5 becomes 0.45.
                        if (level.floatValue() <= 1.0) {
                            try {
                                float newLevel = Math.max(level.floatValue() - 0.05F, 0.0F);
                                sendVolume(null, newLevel);
                            } catch (final Exception e) {
                                Log.e(TAG, "unable to set volume", e);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Initializes discovery
     */
    public void initialize() {
        // Failures anywhere here are caught, shown as unexpected_error with 1024 and reported, so
        // building the singleton does not throw.
        try {
            DiscoveryManager.init(appContext);
            discoveryManager = DiscoveryManager.getInstance();
            AppUtils.log("Discovery manager " + discoveryManager);
            // The reconnect check runs only when the host asks for it.
            if (host.shouldStartReconnect()) {
                startDiscoveryService();
            }
            // Pairing is switched on before discovery starts.
            discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
            // Every discovered device gets the shared DeviceEventListener, so its ready and
            // disconnect events reach this class; disconnects of devices other than the current
            // one are filtered there.
            discoveryManager.addListener(new DiscoveryListener() {
                @Override
                public void onDeviceUpdated(DiscoveryManager sender, ConnectableDevice device) {
                }

                @Override
                public void onDeviceAdded(DiscoveryManager sender, ConnectableDevice device) {
                    device.addListener(deviceListener);
                }

                @Override
                public void onDeviceRemoved(DiscoveryManager sender, ConnectableDevice device) {
                    device.removeListener(deviceListener);
                }
            });
            // Discovery starts before the providers are registered; the registration runs in the
            // background after this.
            discoveryManager.start();
            ActivityUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final List<DeviceType> types = DeviceType.getEnabledTypes();
                    try {
                        // Each enabled type registers its providers; a DiscoveryException is
                        // reported and rethrown in the background runnable.
                        for (final DeviceType t : types) {
                            if (debugEnabled) {
                                Log.i(TAG, "Registering " + t.getLabel());
                            }
                            registerDiscoveryProviders(t);
                        }
                        // Web receiver, TV app receiver and DIAL services are registered whatever
                        // types are enabled.
                        discoveryManager.registerDeviceService(WebReceiverService.class, WebReceiverDiscoveryProvider.class);
                        discoveryManager.registerDeviceService(TVAppReceiverService.class, TVAppRceiverDiscoveryProvider.class);
                        discoveryManager.registerDeviceService(DIALService.class, SSDPDiscoveryProvider.class);
                    } catch (final DiscoveryManager.DiscoveryException e) {
                        Log.w(TAG, e);
                        AppUtils.reportException(e);
                        throw new RuntimeException(e);
                    }
                }
            });
            // Clears a stale notification from an earlier run in the background.
            ActivityUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    checkIfNotificationShouldBeRemoved(appContext);
                }
            });
        } catch (final Throwable t) {
            if (appContext != null) {
                ActivityUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, "Showing unexpected error because of exception ", t);
                        Toast.makeText(appContext, appContext.getString(R.string.unexpected_error) + " - 1024", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                AppUtils.reportException(new Exception("Context is null!"));
            }
            Log.w(TAG, "Error ", t);
            AppUtils.reportException(t);
        }
    }

    /**
     * Indicates whether or not the provided device runs Tizen.
     */
    public boolean isTizen(final ConnectableDevice connectableDevice) {
        // Lower-cased platform contains "tizen"; an empty or null platform gives false.
        final String name = connectableDevice.getPlatform();
        if (!TextUtils.isEmpty(name)) {
            return name.toLowerCase(Locale.ENGLISH).contains("tizen");
        }
        return false;
    }

    /**
     * Queues a duration request; requests are batched and sent together.
     *
     * @param fallbackCallback The duration callback.
     */
    public void requestDuration(final MediaControl.DurationListener fallbackCallback) {
        // Same batching as requestPosition: requests collect until 1 000 ms pass without a new
        // one, then one getDuration call answers them.
        Log.w(TAG, "Request duration");
        if (durationDisposable == null) {
            durationDisposable = durationListeners.doOnEach(new Consumer<Notification<MediaControl.DurationListener>>() {
                @Override
                public void accept(Notification<MediaControl.DurationListener> notification) throws Exception {
                }
            }).buffer(durationListeners.debounce(1000L, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaControl.DurationListener>>() {
                @Override
                public void accept(final List<MediaControl.DurationListener> callbacks) throws Exception {
                    Log.i(TAG, "Request duration connected for listeners: " + callbacks.size());
                    final MediaControl local = getMediaControl();
                    // The request is gated by the MediaControl.Position capability, not a duration
                    // capability.
                    final boolean capability = hasCapability("MediaControl.Position");
                    if (local != null && capability) {
                        Log.i(TAG, "Requesting duration");
                        local.getDuration(new MediaControl.DurationListener() {
                            @Override
                            public void onError(ServiceError error) {
                                for (MediaControl.DurationListener c : callbacks) {
                                    c.onError(error);
                                }
                            }

                            @Override
                            public void onSuccess(Long d) {
                                Log.w(TAG, "Got duration " + d);
                                for (MediaControl.DurationListener c : callbacks) {
                                    c.onSuccess(d);
                                }
                            }
                        });
                    } else {
                        Log.i(TAG, "Request duration no media control");
                        for (MediaControl.DurationListener c : callbacks) {
                            // Without a control or capability every queued callback gets a null
                            // error.
                            c.onError(null);
                        }
                    }
                }
            });
        }
        // The wrapper updates lastDuration before passing the value to the weakly held callback.
        durationListeners.onNext(new DurationListener(fallbackCallback));
    }

    /**
     * Opens the player screen once the play state shows active media
     */
    public void toggleVolumeDialog(final Activity activity) {
        // Delegates to updateVolumeAndSync with no activity options.
        updateVolumeAndSync(activity, null);
    }

    public boolean isAirPlayActive() {
        // False when not connected; otherwise the device's "AirPlay" service.
        if (isConnected()) {
            return isAirPlayDevice(connectedDevice);
        }
        return false;
    }

    /**
     * Get the volume from the device and update the known level if it changed.
     */
    public void getVolumeAndUpdate(final VolumeControl.VolumeListener callback) {
        // Runs on the UI thread; when not connected or without a volume control the callback is
        // never called.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    final VolumeControl vc = getVolumeControl();
                    if (vc != null) {
                        vc.getVolume(new VolumeControl.VolumeListener() {
                            @Override
                            public void onError(ServiceError error) {
                                if (callback != null) {
                                    callback.onError(error);
                                }
                            }

                            @Override
                            public void onSuccess(Float level) {
                                // setVolume notifies listeners only on a change; the level is then
                                // stored and handed to the callback.
                                if (volume != level.floatValue()) {
                                    setVolume(level);
                                }
                                volume = level;
                                if (callback != null) {
                                    callback.onSuccess(level);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Requests the play state and opens the player screen if media is active, unless the resume is to be skipped or a start is pending.
     *
     * @param host         The activity used to open the player
     * @param savedUIState The activity options
     */
    public void updateVolumeAndSync(final Activity host, final Bundle savedUIState) {
        // The skip set by promptDeviceAction is used up here, once.
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }
        // With startPending, the player screen is not opened automatically.
        if (startPending) {
            return;
        }
        // OpenPlayerListener opens the player screen if the answered state is active and the host
        // allows it.
        requestPlayState(new OpenPlayerListener(host, savedUIState), true);
    }

    public boolean isAirPlayDevice(final ConnectableDevice connectableDevice) {
        // A service named "AirPlay" marks the device.
        return connectableDevice.getServiceByName("AirPlay") != null;
    }

    /**
     * Increases the current volume level
     */
    public void volumeUp() {
        // Starts on a background runner; getVolumeAndUpdate then reads the level on the UI thread.
        ActivityUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                getVolumeAndUpdate(new VolumeControl.VolumeListener() {
                    @Override
                    public void onError(ServiceError error) {
                    }

                    @Override
                    public void onSuccess(Float level) {
                        // Levels above 1.0 are ignored. The step is 0.05, capped at 1.0: 0.98
                        // becomes 1.0.
                        if (level.floatValue() <= 1.0) {
                            try {
                                float newLevel = Math.min(level.floatValue() + 0.05F, 1.0F);
                                sendVolume(new ResponseListener<Object>() {
                                    @Override
                                    public void onError(ServiceError error) {
                                    }

                                    @Override
                                    public void onSuccess(Object object) {
                                    }
                                }, newLevel);
                            } catch (final Exception e) {
                                Log.e(TAG, "unable to set volume", e);
                            }
                        }
                    }
                });
            }
        });
    }

    protected Dialog createPinCodeDialog(Activity activity, final ConnectableDevice connectableDevice) {
        // The dialog prompts with pairing_pin_prompt.
        return new PairingDialog(activity, connectableDevice).createPinCodeDialog(R.string.pairing_pin_prompt);
    }

    public boolean isWebOsConnected() {
        // False when not connected; otherwise the device's "webOS TV" service.
        if (isConnected()) {
            return isWebOsDevice(connectedDevice);
        }
        return false;
    }

    public void requestCurrentMediaInfo() {
        // Passing the possibly null subscription listener; requestMediaInfo substitutes a fresh
        // MediaInfoListener for null.
        requestMediaInfo(getMediaPlayer(), mediaInfoListener);
    }

    protected Dialog createFirstScreenDialog(Activity activity, final ConnectableDevice connectableDevice) {
        // The dialog uses the first-screen title and message.
        return new PairingDialog(activity, connectableDevice).createFirstScreenDialog(R.string.pairing_first_screen_title, R.string.pairing_first_screen_message);
    }

    /**
     * Indicates whether the device has an authorized AirPlay service
     */
    public boolean isAirPlayAuthorized(final ConnectableDevice connectableDevice) {
        // The service named "AirPlay" is cast to AirPlayService to ask whether it is authorised.
        final DeviceService ds = connectableDevice.getServiceByName("AirPlay");
        return ds != null && ((AirPlayService) ds).isAuthorized();
    }

    public boolean isWebOsDevice(final ConnectableDevice connectableDevice) {
        // A service named "webOS TV" marks the device.
        return connectableDevice.getServiceByName("webOS TV") != null;
    }

    /**
     * Handles the disconnect if the device is no longer connected
     */
    public void handleDisconnect() {
        // Runs the disconnect cleanup when the session no longer counts as connected;
        // connectedDevice may be null.
        if (!isConnected()) {
            onDeviceDisconnected(connectedDevice);
        }
    }

    /**
     * Is the current player or device a cast device
     */
    @UiThread
    public boolean isCastDevice() {
        // With a player its cast or web receiver flags decide; without one a connected device's
        // isCastCapable decides.
        AppUtils.log("isCastDevice");
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            return isCastPlayer(mb);
        }
        if (isConnected()) {
            return isDeviceReady(connectedDevice);
        }
        return false;
    }

    public boolean isWebReceiverConnected() {
        // False with no device; otherwise the device's "WebReceiverService" service.
        return connectedDevice != null && isWebReceiverDevice(connectedDevice);
    }

    /**
     * Gets the position of the current media, using the estimated position when a recent one is known
     *
     * @param callback The callback to be notified
     */
    public void getPosition(final MediaControl.PositionListener callback) {
        // Must run on the UI thread.
        ActivityUtils.assertUiThread();
        final long position = lastPosition;
        final long lastSeenTime = lastPositionTime;
        // A position under 60 000 ms old, with position and time above 0, is answered by the
        // estimate without asking the device: 30 000 ms seen 10 s ago answers about 40 000.
        // Otherwise a device request is queued.
        if (position > 0L && lastSeenTime > 0L && 60000L + lastSeenTime >= System.currentTimeMillis() ? !tryLastPosition(callback) : true) {
            requestPosition(new MediaControl.PositionListener() {
                @Override
                public void onError(ServiceError error) {
                    // On an error the estimate is used if one can be made; otherwise the error
                    // goes to the callback.
                    if (!tryLastPosition(callback)) {
                        ResponseHelper.error(callback, error);
                    }
                }

                @Override
                public void onSuccess(Long current) {
                    Log.i(TAG, "Got requested positon " + current);
                    // A positive device position passes straight through; 0 or null falls back to
                    // the estimate when a position was known before this call, and is passed on as
                    // it is otherwise.
                    if (current != null && current > 0L) {
                        callback.onSuccess(current);
                    } else if (position >= 0L && lastSeenTime >= 0L) {
                        if (!tryLastPosition(callback)) {
                            callback.onSuccess(current);
                        }
                    } else {
                        callback.onSuccess(current);
                    }
                }
            });
        }
    }

    public boolean isDeviceReady(final ConnectableDevice connectableDevice) {
        // Readiness here means the device reports cast capability.
        return connectableDevice.isCastCapable();
    }

    @NonNull
    public boolean isWebReceiverDevice(final ConnectableDevice connectableDevice) {
        // A service named "WebReceiverService" marks the device.
        return connectableDevice.getServiceByName("WebReceiverService") != null;
    }

    /**
     * Request the play state from the device
     *
     * @param listenerOrig The optional original listener
     * @param wrap         Should the listener be wrapped to track the state
     * @return Whether or not the request could be made
     */
    public boolean requestPlayState(MediaControl.PlayStateListener listenerOrig, boolean wrap) {
        // Not connected returns false without calling the listener.
        Log.i(TAG, "requesting state ");
        if (isConnected()) {
            // Wrapping routes the answer through DefaultPlayStateListener, which updates shared
            // state before the original listener sees it.
            if (wrap) {
                listenerOrig = new DefaultPlayStateListener(listenerOrig);
            }
            try {
                // With startPending the device is not asked: Playing is answered at once on this
                // thread.
                if (startPending) {
                    listenerOrig.onSuccess(PlayState.Playing);
                } else {
                    final MediaControl local = getMediaControl();
                    if (local != null) {
                        local.getPlayState(listenerOrig);
                    } else {
                        // Without a control the listener gets error 1062.
                        listenerOrig.onError(noMediaControlError());
                    }
                }
                return true;
            } catch (final Exception e) {
                Log.w(TAG, "Error getting playback state.");
                if (listenerOrig != null) {
                    // A failing request gets error 1061 and returns false.
                    listenerOrig.onError(new ServiceError(1061, "Error getting playback state", e));
                }
                return false;
            }
        }
        return false;
    }

    private static ServiceError noMediaControlError() {
        // Code 1062 marks requests made with no media control.
        return new ServiceError(1062, "Media control is null.", null);
    }

    public boolean isCastMediaPlayer() {
        // Only the player's isCastDevice flag counts, so a web receiver player gives false here
        // though isCastDevice is true for it.
        AppUtils.log("isCastDevice");
        final MediaPlayer mb = getMediaPlayer();
        if (mb != null) {
            return mb.isCastDevice();
        }
        return false;
    }

    public boolean isSpecialDevice() {
        // A connected web receiver or TV app receiver.
        return isWebReceiverConnected() || isTvAppReceiverConnected();
    }

    /**
     * Queues a position request; requests are batched and sent together.
     *
     * @param listener An optional listener to receive position information
     */
    public void requestPosition(final MediaControl.PositionListener listener) {
        // Every request is wrapped in PositionListener, so even a null listener gets its answer
        // stored in lastPosition.
        Log.w(TAG, "Request position " + listener);
        // The pipeline is built once: buffer with a debounce of the same subject sends one
        // getPosition after 1 000 ms without new requests. seekAndRefresh's requests at 1.5 s and
        // 6.5 s therefore go out as two device calls.
        if (positionDisposable == null) {
            positionDisposable = positionListeners.doOnEach(new Consumer<Notification<MediaControl.PositionListener>>() {
                @Override
                public void accept(Notification<MediaControl.PositionListener> notification) throws Exception {
                    Log.i(TAG, "Accepting position listener " + notification);
                }
            }).buffer(positionListeners.debounce(1000L, TimeUnit.MILLISECONDS)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<MediaControl.PositionListener>>() {
                @Override
                public void accept(final List<MediaControl.PositionListener> callbacks) throws Exception {
                    Log.i(TAG, "Request position connected for listeners: " + callbacks);
                    // The control and capability are read when the batch is sent.
                    final MediaControl local = getMediaControl();
                    final boolean capability = hasCapability("MediaControl.Position");
                    if (local != null && capability) {
                        Log.i(TAG, "Requesting position");
                        local.getPosition(new MediaControl.PositionListener() {
                            @Override
                            public void onError(ServiceError error) {
                                for (MediaControl.PositionListener c : callbacks) {
                                    c.onError(error);
                                }
                            }

                            @Override
                            public void onSuccess(Long d) {
                                Log.w(TAG, "Got position " + d);
                                for (MediaControl.PositionListener c : callbacks) {
                                    c.onSuccess(d);
                                }
                            }
                        });
                    } else {
                        Log.i(TAG, "Request position no media control");
                        for (MediaControl.PositionListener c : callbacks) {
                            // Without a control or capability every queued callback gets a null
                            // error.
                            c.onError(null);
                        }
                    }
                }
            });
        }
        positionListeners.onNext(new PositionListener(listener));
    }

    public void clearPicker(final CheckableImageButton selectorIn) {
        // Must run on the UI thread. Clears only when the button is the one attached, so an older
        // button does not detach a newer one.
        ActivityUtils.assertUiThread();
        if (pickerButton == selectorIn) {
            pickerButton = null;
        }
    }

    @NonNull
    public boolean isDialDevice(final ConnectableDevice connectableDevice) {
        // A service named "DIAL" marks the device.
        return connectableDevice.getServiceByName("DIAL") != null;
    }

    public boolean hasWebVttSubtitles() {
        // False when not connected; otherwise the WebVTT capability.
        if (isConnected()) {
            return hasMediaPlayerCapability("MediaPlayer.Subtitle.WebVTT");
        }
        return false;
    }

    /**
     * Rotate the image, either on the player or by replaying a rotated image
     *
     * @param rotateAmount the amount to rotate the image by
     */
    protected void rotateImage(final int rotateAmount) {
        // No player means nothing to rotate; this is only logged.
        final MediaPlayer mb = getMediaPlayer();
        if (mb == null) {
            Log.w(TAG, "media player is null for " + getConnectedDevice());
            return;
        }
        // Players without rotation get the image replayed from a rotated proxy url. The url is
        // built on an io thread, then the media plays again on the main thread with position and
        // duration of -1.
        if (!mb.isRotateSupported()) {
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    // Without media info the resulting exception reaches onError below, which
                    // ignores it.
                    final String proxy = ImageProxy.getRotatedImageUrl(getMediaInfo2().getUrl(), rotateAmount, null);
                    emitter.onNext(host.getProxiedUrl(proxy));
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<String>() {
                @Override
                public void onNext(String value) {
                    final MediaInfo mInfo = getMediaInfo2();
                    mInfo.setUrl(value);
                    AppUtils.log("rotated image");
                    playVideoStopping(mInfo, -1L, -1L, 0);
                }

                @Override
                public void onSubscribe(Disposable subscription) {
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        } else {
            // Players with rotation turn the image in place.
            mb.rotate(rotateAmount);
        }
    }

    public void updateNotificationService() {
        // Pushes the last status as it is, even null.
        AppUtils.log("updateNotificationService()");
        notifyNotificationStatus(lastPlayStatus);
    }

    public boolean isDlnaSupported() {
        // False when not connected; otherwise the device's "DLNA" service.
        if (isConnected()) {
            return isDlnaDevice(connectedDevice);
        }
        return false;
    }

    public void rotateRight() {
        // Rotates the image by 90.
        rotateImage(90);
    }

    public boolean isDlnaDevice(final ConnectableDevice connectableDevice) {
        // A service named "DLNA" marks the device.
        return connectableDevice.getServiceByName("DLNA") != null;
    }

    public void rotateLeft() {
        // Rotates the image by -90.
        rotateImage(-90);
    }

    /**
     * Disconnect the current device
     */
    public void disconnectDevice() {
        // Must run on the UI thread.
        ActivityUtils.assertUiThread();
        final PairingController controller = pairingController;
        if (controller != null) {
            controller.disconnect();
        }
        if (connectedDevice != null) {
            // The cleanup runs directly after the disconnect call, and is still skipped if one of
            // the device's services reports ready. A later disconnect event for this device is
            // then ignored because connectedDevice is already null.
            connectedDevice.disconnect(true);
            onDeviceDisconnected(connectedDevice);
        }
    }

    public boolean isConnected() {
        // Also true while a pairing controller exists.
        return isDeviceActive(connectedDevice);
    }

    /**
     * Changes the player rate by the given amount if the player supports it
     */
    protected void adjustVolume(final float increment) {
        // When canAdjustRatePlayer allows it, the increment goes to setZoom on the player;
        // increaseVolumeStep passes 0.1 and decreaseVolumeStep -0.1.
        final MediaPlayer mb = getMediaPlayer();
        if (canAdjustRatePlayer(mb)) {
            mb.setZoom(increment);
        }
    }

    /**
     * Seeks to the given position and requests the position afterwards
     *
     * @param position The time in milliseconds to seek to
     */
    public void seekAndRefresh(final int position) {
        // SeekListener shows errors and tells listeners on success; position requests follow 1 500
        // ms and 6 500 ms after the seek, so the UI catches up even when the first answer is
        // stale.
        seekTo(position, new SeekListener());
        ActivityUtils.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPosition(null);
                ActivityUtils.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestPosition(null);
                    }
                }, 5000L);
            }
        }, 1500L);
    }

    public boolean isStartAllowed() {
        // False while playback is assumed without play state tracking.
        return !startPending;
    }

    /**
     * Seeks to the given position in the current video
     *
     * @param position The time in milliseconds to seek to
     * @param listener The optional listener
     */
    public void seekTo(int position, final ResponseListener<Object> listener) {
        // Not connected does nothing, and the listener is never called.
        if (isConnected()) {
            final MediaControl local = getMediaControl();
            final ResponseListener<Object> seekListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceError error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }

                // After a successful seek the listener is told first, then a position request
                // updates the notification.
                @Override
                public void onSuccess(Object object) {
                    if (listener != null) {
                        listener.onSuccess(object);
                    }
                    requestPosition(new MediaControl.PositionListener() {
                        @Override
                        public void onError(ServiceError error) {
                        }

                        @Override
                        public void onSuccess(Long current) {
                            MediaNotificationHelper.updatePosition(current);
                        }
                    });
                }
            };
            if (local != null) {
                // Without a control the listener, if given, gets error 1062.
                local.seek(position, seekListener);
            } else if (listener != null) {
                listener.onError(noMediaControlError());
            }
        }
    }

    /**
     * Handle errors getting the player state
     *
     * @param error     The error
     * @param showToast Whether to show the error to the user
     */
    protected void onPlayerStateError(final ServiceError error, final boolean showToast) {
        // A toast is shown only when showToast is set and play state is supported.
        Log.w(TAG, "Error getting player state.", error);
        if (isPlayStateEnabled() && showToast) {
            Toast.makeText(appContext, appContext.getString(R.string.error_getting_player_state) + ": " + error, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isAutoPlayEnabled() {
        // The host decides.
        return host.isAutoPlayEnabled();
    }

    /**
     * Sets the volume percent
     *
     * @param musicVolumeLevel The percent value from 0 to 100
     */
    public void setVolumePercent(final int musicVolumeLevel, final ResponseListener<Object> listener) {
        // 0 to 100 maps to 0.0 to 1.0: 35 sends 0.35. Values outside the range are passed on
        // unchanged.
        sendVolume(listener, musicVolumeLevel / 100.0F);
    }

    public void finishPlayback() {
        AppUtils.log("finish()");
        // Pushes Finished to the notification without touching other state.
        notifyNotificationStatus(PlayState.Finished);
    }

    /**
     * Indicates whether the given action is allowed by the type of the first known service of the connected device
     */
    public boolean isCapabilityAllowed(String thing) {
        // The first service with a known DeviceType decides. With no device, or no known type,
        // everything is allowed.
        if (connectedDevice != null) {
            // The first service with a known DeviceType decides, in the order getServices returns
            // the services.
            for (DeviceService ds : connectedDevice.getServices()) {
                DeviceType dt = DeviceType.findByServiceClass(ds.getClass());
                if (dt != null) {
                    return dt.supportsFormat(thing);
                }
            }
        }
        return true;
    }

    /**
     * The host passed on the first getInstance call, or the application.
     */
    public ApplicationInformationInterface getHost() {
        return host;
    }

    /**
     * False with no device or an empty manufacturer.
     */
    public boolean isActionsMicro() {
        if (connectedDevice != null) {
            String manufacturer = connectedDevice.getManufacturer();
            if (!TextUtils.isEmpty(manufacturer)) {
                // Lower-cased manufacturer contains the given text.
                return manufacturer.toLowerCase(Locale.ENGLISH).contains("actions-micro");
            }
        }
        return false;
    }

    public void increaseVolumeStep() {
        // Sends 0.1 to adjustVolume.
        adjustVolume(0.1F);
    }

    public Context getAppContext() {
        // The context taken from the host at construction.
        return appContext;
    }

    public boolean isFireTvConnected() {
        // False when not connected; otherwise the device's "FireTV" service.
        if (isConnected()) {
            return isFireTvDevice(getConnectedDevice());
        }
        return false;
    }

    public void decreaseVolumeStep() {
        // Sends -0.1 to adjustVolume.
        adjustVolume(-0.1F);
    }

    public boolean isFireTvDevice(final ConnectableDevice connectableDevice) {
        // A service named "FireTV" marks the device.
        return connectableDevice.getServiceByName("FireTV") != null;
    }

    protected ConnectableDevice getConnectedDevice() {
        // Unlike getConnectedDeviceId this returns the device even while it is not connected.
        return connectedDevice;
    }

    public boolean isCurrentMediaSupported() {
        // Current media counts when it is HLS or DASH.
        return isHlsMedia(getMediaInfo2());
    }

    public ConnectableDevice getDevice() {
        // Same as getConnectedDevice, publicly.
        return connectedDevice;
    }

    /**
     * Whether or not the media is HLS or DASH
     */
    public boolean isHlsMedia(final MediaInfo mInfo) {
        // A null media or null mime type gives false, even for an m3u8 url.
        boolean result = false;
        if (mInfo != null) {
            final String mime = mInfo.getMimeType();
            if (mime != null) {
                final String mimeType = mime.toLowerCase(Locale.ENGLISH).trim();
                final String extension = StreamUtils.getExtension(mInfo.getUrl());
                final String ext = extension == null ? "" : extension.toLowerCase(Locale.ENGLISH).trim();
                // A playlist mime type, or an m3u8 or mpd url extension: mime "video/mp4" with a
                // url ending in ".m3u8" gives true.
                if (MediaUtils.isPlaylistMimeType(mimeType) || "m3u8".equals(ext) || "mpd".equals(ext)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Passes the estimated position to the listener if one can be calculated.
     */
    protected boolean tryLastPosition(final MediaControl.PositionListener listener) {
        // Gives the estimate to the listener and returns true, or returns false when no estimate
        // can be made.
        long position = lastPosition;
        long lastSeenTime = lastPositionTime;
        final long calculatedPosition = calculatePosition(position, lastSeenTime);
        Log.i(TAG, "Go error, returning calculated " + calculatedPosition + " for last pos " + position + " and last time " + lastSeenTime);
        if (calculatedPosition >= 0L) {
            listener.onSuccess(calculatedPosition);
            return true;
        }
        return false;
    }

    /**
     * Wrapper that tracks every reported play state before passing it on.
     */
    private static class DefaultPlayStateListener implements MediaControl.PlayStateListener {
        /**
         * Shared by every DefaultPlayStateListener: each reported state is pushed here and handled
         * once by statusObserver, whichever request produced it.
         */
        private static Subject<PlayState> statusSubject = PublishSubject.create();
        private static Observer<PlayState> statusObserver = new Observer<PlayState>() {
            @Override
            public void onNext(PlayState value) {
                Log.w(TAG, "DefaultPlayStateListener onNext status " + value);
                // Order: store the status (which may request media info), tell listeners, then
                // update the mini controller and notification.
                getInstance(null).setLastPlayStatus(value);
                getInstance(null).notifyPlayState(value);
                // Unknown, Paused, Buffering and Playing count as playing here, and each schedules
                // a position refresh; Finished and Idle end the playback UI.
                switch (value) {
                    case Unknown:
                    case Paused:
                    case Buffering:
                    case Playing:
                        getInstance(null).onMediaPlaying(value);
                        getInstance(null).scheduleStateRefresh();
                        break;
                    case Finished:
                    case Idle:
                        getInstance(null).onMediaNotPlaying();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSubscribe(Disposable subscription) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable t) {
                // Errors in the stream are only reported.
                AppUtils.reportException(new Exception("defplaystate", t));
            }
        };

        /**
         * The listener the state is passed on to
         */
        private final MediaControl.PlayStateListener delegate;

        static {
            // Subscribed once when the class loads; hide keeps the observer from seeing the
            // subject itself.
            statusSubject.hide().subscribe(statusObserver);
        }

        /**
         * A null delegate is allowed; the state is then only tracked.
         */
        public DefaultPlayStateListener(final MediaControl.PlayStateListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(final ServiceError error) {
            // Errors reach the delegate only; nothing is tracked for them.
            if (delegate != null) {
                delegate.onError(error);
            }
        }

        @Override
        public void onSuccess(final PlayState state) {
            Log.w(TAG, "DefaultPlayStateListener onSuccess status " + state);
            getInstance(null).getLastPlayStatus();
            // PublishSubject delivers on the calling thread, so shared state and UI updates run
            // before the delegate hears of the state.
            statusSubject.onNext(state);
            if (delegate != null) {
                delegate.onSuccess(state);
            }
        }
    }

    /**
     * Opens the player screen when the play state shows active media
     */
    private static class OpenPlayerListener implements MediaControl.PlayStateListener {
        /**
         * The instance is captured when the listener is created.
         */
        CastSessionManager m = getInstance(null);
        /**
         * The activity used to start the player screen
         */
        private final WeakReference<Activity> h;
        /**
         * The activity options
         */
        private final WeakReference<Bundle> bundleRef;

        /**
         * Both are held weakly so a pending play state request does not keep the activity or
         * bundle alive; a collected activity means nothing is opened.
         */
        public OpenPlayerListener(final Activity host, final Bundle bundle) {
            this.h = new WeakReference<>(host);
            this.bundleRef = new WeakReference<>(bundle);
        }

        @Override
        public void onError(final ServiceError error) {
            // Errors are logged without a toast.
            m.onPlayerStateError(error, false);
        }

        @SuppressLint("NewApi")
        @Override
        public void onSuccess(final PlayState state) {
            // Opens only for Buffering, Playing or Paused, and only when the host allows opening
            // the player; checkMedia=true requests media info first if none is known.
            if (isActivePlayState(state) && m.host.shouldOpenPlayer()) {
                final Activity sourceActivity = h.get();
                if (sourceActivity != null) {
                    m.openPlayerScreen(sourceActivity, bundleRef.get(), true);
                }
            }
        }
    }

    /**
     * Callback passed along with connections
     */
    public abstract static class ConnectCallback {
    }

    /**
     * Tracks the reported duration and passes it on to a weakly referenced listener.
     */
    private class DurationListener implements MediaControl.DurationListener {
        /**
         * Held weakly: a collected callback simply gets no answer, while lastDuration still
         * updates.
         */
        private WeakReference<MediaControl.DurationListener> listenerRef = null;

        /**
         * A null listener leaves the reference null.
         */
        public DurationListener(final MediaControl.DurationListener listener) {
            if (listener != null) {
                this.listenerRef = new WeakReference<>(listener);
            }
        }

        @Override
        public void onError(final ServiceError error) {
            // The error is passed on only while the weakly held callback still exists.
            Reference<MediaControl.DurationListener> ref = listenerRef;
            if (ref != null) {
                final MediaControl.DurationListener listener = ref.get();
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }

        @Override
        public void onSuccess(final Long durationArg) {
            // A non-null duration updates state on the UI thread, and only when it changed.
            if (durationArg != null) {
                ActivityUtils.assertUiThread();
                if (lastDuration != durationArg.longValue()) {
                    lastDuration = durationArg;
                    // A PlaylistMedia without a known duration (below 0) takes the device's value:
                    // -1 with a report of 5 400 000 becomes 5 400 000.
                    if (mediaInfo instanceof PlaylistMedia) {
                        final PlaylistMedia helpMedia = (PlaylistMedia) mediaInfo;
                        if (helpMedia.getDuration() < 0L) {
                            helpMedia.setDuration(durationArg);
                        }
                    }
                    notifyDurationChanged(durationArg);
                }
            }
            // The callback gets the value even when it was null or unchanged.
            Reference<MediaControl.DurationListener> ref = listenerRef;
            if (ref != null) {
                final MediaControl.DurationListener listener = ref.get();
                if (listener != null) {
                    listener.onSuccess(durationArg);
                }
            }
        }
    }

    /**
     * Tracks the reported position and passes it on to the listener.
     */
    private class PositionListener implements MediaControl.PositionListener {
        // Held until the answer: callers hand in listeners that nothing else holds (the rewind's),
        // which a weak hold lost to any garbage collection before the device answered.
        private final MediaControl.PositionListener listener;

        /**
         * The listener may be null; the position is still tracked.
         */
        public PositionListener(final MediaControl.PositionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onError(final ServiceError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onSuccess(final Long position) {
            // Must run on the UI thread.
            ActivityUtils.assertUiThread();
            Log.w(TAG, "Got position " + position);
            // Null or negative positions skip the update but still reach the listener.
            if (position != null && position >= 0L) {
                // An unknown duration triggers a duration request alongside.
                if (getLastDuration() <= 0L) {
                    requestDuration(null);
                }
                // The estimate is taken before the new values are stored; the difference is only
                // logged.
                final long currentPosition = getCurrentPosition();
                lastPositionTime = System.currentTimeMillis();
                lastPosition = position;
                long difference = position - currentPosition;
                if (difference < 0L) {
                    difference = difference * -1L;
                }
                Log.i(TAG, "Difference " + difference);
                // With the time just reset, getCurrentPosition gives about the reported position.
                notifyPositionChanged(getCurrentPosition(), true);
            }
            if (listener != null) {
                listener.onSuccess(position);
            }
        }
    }

    /**
     * Polls the play state; every minute while media is active and activities are resumed, every five minutes otherwise.
     */
    private class PollTask extends TimerTask {
        /**
         * Runs on the Timer thread and posts the work to the UI thread.
         */
        @Override
        public void run() {
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no device the chain stops here and nothing is rescheduled.
                    if (connectedDevice != null) {
                        requestPlayState(null, true);
                        // 60 000 ms while media is active and an activity is resumed, 300 000 ms
                        // otherwise.
                        long timeTillNextCheck = isValidStatus(lastPlayStatus) && hasActiveActivities() ? 60000L : 300000L;
                        if (pollTimer != null) {
                            // Cancelled tasks are purged before the next one is scheduled; after
                            // cancelPoll the field is null and the chain ends.
                            pollTimer.purge();
                            pollTimer.schedule(new PollTask(), timeTillNextCheck);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports seek results to the user and listeners
     */
    private class SeekListener implements ResponseListener<Object> {
        /**
         * No state of its own.
         */
        public SeekListener() {
        }

        @Override
        public void onError(ServiceError error) {
            Log.w(TAG, "Unable to seek ", error);
            // Seek failures show unable_to_seek with the error.
            Toast.makeText(appContext, appContext.getString(R.string.unable_to_seek) + " " + error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(Object object) {
            // A position refresh is queued before listeners are told.
            requestPosition(null);
            ActivityUtils.assertUiThread();
            for (CastEventListener listener : listeners) {
                try {
                    listener.onSeekCompleted();
                } catch (Throwable t) {
                    Log.w(TAG, "Failure notifying consumer of error " + listener, t);
                }
            }
        }
    }

    /**
     * Decides in the background whether the reported media info should replace the current one.
     */
    private class MediaInfoListener implements MediaPlayer.MediaInfoListener {
        /**
         * Errors are only logged; the current media info is kept.
         */
        @Override
        public void onError(ServiceError error) {
            Log.w(TAG, "Error getting media info", error);
            boolean notFound = error instanceof MediaInfoError;
        }

        @Override
        public void onSuccess(final MediaInfo info) {
            // A null info or url is ignored.
            if (info != null && info.getUrl() != null) {
                final String newUrl = info.getUrl();
                // Urls are read on the calling thread; the comparison below runs on an io thread.
                final String pendingUrl = pendingMediaInfo != null ? pendingMediaInfo.getUrl() : null;
                final String currentUrl = mediaInfo != null ? mediaInfo.getUrl() : null;
                Observable.wrap(new ObservableSource<MediaInfo>() {
                    @Override
                    public void subscribe(Observer<? super MediaInfo> observer) {
                        // The host normalises all three urls before they are compared.
                        final String current = host.normalizeUrl(currentUrl);
                        final String updated = host.normalizeUrl(newUrl);
                        final String pending = host.normalizeUrl(pendingUrl);
                        final List<SubtitleTrack> textTracks = info != null ? info.getAltSources() : null;
                        final List<SubtitleTrack> tracks = info != null ? info.getSources() : null;
                        // Non-empty track lists from the device are copied onto both the pending
                        // and the current media info.
                        if (tracks != null && !tracks.isEmpty()) {
                            if (pendingMediaInfo != null) {
                                pendingMediaInfo.setSources(tracks);
                            }
                            if (mediaInfo != null) {
                                mediaInfo.setSources(tracks);
                            }
                        }
                        if (textTracks != null && !textTracks.isEmpty()) {
                            if (pendingMediaInfo != null) {
                                pendingMediaInfo.setAltSources(textTracks);
                            }
                            if (mediaInfo != null) {
                                mediaInfo.setAltSources(textTracks);
                            }
                        }
                        // The pending media wins when its url matches the device's, unless it is
                        // already current, in which case nothing changes.
                        if (pendingMediaInfo != null && pending != null && pending.equals(updated)) {
                            if (pendingMediaInfo != mediaInfo) {
                                Log.i(TAG, "Media info replace with pm");
                                observer.onNext(pendingMediaInfo);
                            }
                        } else if (pendingMediaInfo == null && mediaInfo == null && info != null) {
                            Log.i(TAG, "First media info replace");
                            observer.onNext(info);
                        } else if (!TextUtils.isEmpty(updated)) {
                            if (TextUtils.isEmpty(pending) && TextUtils.isEmpty(current)) {
                                Log.i(TAG, "Second media info replace");
                                observer.onNext(info);
                            } else if (!TextUtils.isEmpty(pending) && !pending.equals(updated)) {
                                Log.i(TAG, "Third media info replace");
                                observer.onNext(info);
                            } else if (!TextUtils.isEmpty(current) && !current.equals(updated)) {
                                Log.i(TAG, "Fourth media info replace");
                                observer.onNext(info);
                            }
                        } else {
                            Log.i(TAG, "Not replacing, new info is empty url");
                        }
                        // Completes whether or not a replacement was emitted.
                        observer.onComplete();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<MediaInfo>() {
                    @Override
                    public void accept(MediaInfo replacement) throws Exception {
                        // On the main thread, the chosen info becomes current, which requests the
                        // play state and tells listeners.
                        setMediaInfo(replacement);
                    }
                });
                // The decision is asynchronous; this method returns before it is made.
                return;
            }
            Log.w(TAG, "Media info was null or url was null, ignoring");
        }
    }

    /**
     * Provide the connection events for the connected device.
     */
    private class DeviceEventListener implements DeviceListener {
        /**
         * Refreshes the picker and passes the event to listeners, logging and skipping listener
         * failures.
         */
        @Override
        public void onFailedToGoFullScreen(final ConnectableDevice connectableDevice) {
            Log.w(TAG, "onFailedToGoFullScreen " + connectableDevice);
            refreshPickerState();
            for (final CastEventListener listener : listeners) {
                try {
                    listener.onFailedToGoFullScreen(connectableDevice);
                } catch (Throwable t) {
                    Log.w(TAG, "Failure notifying consumer  " + listener, t);
                }
            }
        }

        /**
         * Refreshes the picker so the button leaves the connecting state, then tells listeners.
         */
        @Override
        public void onConnectionFailed(final ConnectableDevice connectableDevice, ServiceError error) {
            Log.w(TAG, "Connection failed " + connectableDevice, error);
            refreshPickerState();
            for (final CastEventListener listener : listeners) {
                try {
                    listener.onConnectionFailed(connectableDevice, error);
                } catch (Throwable t) {
                    Log.w(TAG, "Failure notifying consumer of pairing requirement " + listener, t);
                }
            }
            AppUtils.logEvent("f_connectFailed", null, null);
        }

        /**
         * Refreshes the picker and tells listeners.
         */
        @Override
        public void onSubtitleLoadFailed(final ConnectableDevice connectableDevice) {
            Log.w(TAG, "onSubtitleLoadFailed " + connectableDevice);
            refreshPickerState();
            for (final CastEventListener listener : listeners) {
                try {
                    listener.onSubtitleLoadFailed(connectableDevice);
                } catch (Throwable t) {
                    Log.w(TAG, "Failure notifying consumer  " + listener, t);
                }
            }
        }

        /**
         * Refreshes the picker and tells listeners.
         */
        @Override
        public void onFailedToAutoPlay(final ConnectableDevice connectableDevice) {
            Log.w(TAG, "onFailedToAutoPlay " + connectableDevice);
            refreshPickerState();
            for (final CastEventListener listener : listeners) {
                try {
                    listener.onFailedToAutoPlay(connectableDevice);
                } catch (Throwable t) {
                    Log.w(TAG, "Failure notifying consumer  " + listener, t);
                }
            }
        }

        /**
         * The identity check only logs; pairing is left to the listeners, which can use
         * showPairingDialog.
         */
        @Override
        public void onPairingRequired(final ConnectableDevice connectableDevice, final DeviceService deviceService, final DeviceService.PairingType pairingType) {
            isCurrentDevice(connectableDevice);
            Log.w(TAG, "Pairing required " + pairingType + " for " + connectableDevice);
            ActivityUtils.assertUiThread();
            for (final CastEventListener listener : listeners) {
                try {
                    listener.onPairingRequired(connectableDevice, deviceService, pairingType);
                } catch (Throwable t) {
                    Log.w(TAG, "Failure notifying consumer of pairing requirement " + listener, t);
                }
            }
        }

        /**
         * Posted to the UI thread because CastSessionManager.onDeviceReady asserts it; the event
         * is logged at once.
         */
        @Override
        public void onDeviceReady(final ConnectableDevice connectableDevice) {
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CastSessionManager.this.onDeviceReady(connectableDevice);
                }
            });
            AppUtils.logEvent("f_connected", null, null);
        }

        /**
         * Posted to the UI thread; only the current device, matched by identity, is disconnected.
         */
        @Override
        public void onDeviceDisconnected(final ConnectableDevice connectableDevice) {
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isCurrentDevice(connectableDevice)) {
                        Log.i(TAG, "Device disconnected event " + connectableDevice.getFriendlyName());
                        CastSessionManager.this.onDeviceDisconnected(connectableDevice);
                    } else {
                        Log.w(TAG, "Ignoring disconnect because devices aren't the same");
                    }
                }
            });
            AppUtils.logEvent("f_disconnected", null, null);
        }

        /**
         * Capability changes are only logged; cached player and control are not resolved again.
         */
        @Override
        public void onCapabilityUpdated(final ConnectableDevice connectableDevice, final List<String> added, final List<String> removed) {
            Log.w(TAG, "Capability updated, removed: " + removed);
        }
    }
}
