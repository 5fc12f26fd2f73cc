/*
 * Keeps one media notification, one MediaSessionCompat and their related system resources in step
 * with the cast player's state, all held in static fields. updateForStatus is the main entry. Once
 * a wake-lock decision arrives through a continuation, it works on the main handler: it either
 * tears everything down, or starts the notification service and a keep-alive timer, registers a
 * phone-state receiver and takes wake and Wi-Fi locks. startForegroundNotification then posts a
 * full refresh, which builds or reuses the session, publishes playback state and metadata, and
 * posts notification 367. Artwork loads through Glide into ArtworkTarget, which stores the bitmap
 * and refreshes again, or tries the next image when a load fails. onDurationUpdate decides whether
 * a change in position, duration, rate or status is worth another refresh.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadSystemException;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.request.target.CustomTarget;
import io.reactivex.Observable;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import unnamed.ImageLoadHelper;
import io.reactivex.disposables.CompositeDisposable;
import unnamed.M3u8ToTsServlet;
import unnamed.MediaControl;
import unnamed.MediaInfo;
import unnamed.BitmapUtils;
import unnamed.Diagnostics;
import unnamed.PhoneStateReceiver;
import kotlin.coroutines.CoroutineContext;
import io.reactivex.schedulers.Schedulers;
import unnamed.MainHandler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import kotlinx.coroutines.Dispatchers;
import unnamed.PosterImage;
import unnamed.VolumeControl;
import unnamed.WakeLockTags;
import unnamed.ServiceError;
import unnamed.AppUtils;
import unnamed.AppConfig;
import com.bumptech.glide.request.transition.Transition;
import unnamed.ActivityUtils;
import unnamed.ApplicationInformationInterface;

/**
 * Every member is static, so there is one notification and session per process. Much of the state
 * changes inside runnables posted to mainHandler, which keeps those changes in order on one
 * thread.
 */
class MediaNotificationHelper {
    private static final String LOG_TAG = "o";
    /**
     * Holds the Glide target of the artwork request in flight. loadArtwork sets it, and it returns
     * to null only once a loaded image is accepted.
     */
    private static ArtworkTarget artworkTarget = null;
    /**
     * Set only through setServiceRunning. Together with serviceStarting, it keeps
     * startNotificationService from asking for the service a second time.
     */
    private static boolean serviceRunning = false;
    /**
     * Created lazily in updatePlaybackState when the device allows volume control.
     * clearMediaSession nulls it, so the next session gets its own provider.
     */
    private static VolumeProviderCompat volumeProvider = null;
    private static final MainHandler mainHandler = new MainHandler();
    @Nullable
    private static PowerManager.WakeLock wakeLock = null;
    @Nullable
    private static WifiManager.WifiLock wifiLock = null;
    @Nullable
    private static PhoneStateReceiver phoneStateReceiver = null;
    /**
     * Source of the media info, status, position, duration and rate shown here, and the target of
     * every user control from the session and the volume provider.
     */
    private static CastSessionManager playerController = CastSessionManager.getInstance(AppUtils.getApplication());
    private static MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCallback();
    private static CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Time of the last wake-lock acquire, or -1 before any. cancelWakeLock reports how long the
     * lock was held from it.
     */
    private static long wakeLockAcquiredAt = -1;
    /**
     * The full-size artwork, which goes into the session metadata as album art. artworkUrl records
     * which image URL it came from.
     */
    private static Bitmap artworkBitmap = null;
    /**
     * checkBitmap compares this URL with the current media's image URLs to decide whether the
     * stored bitmaps still belong to what is playing.
     */
    private static String artworkUrl = null;
    /**
     * Set by addPlaybackActions to the opposite of whether seek buttons were shown. Once back and
     * forward buttons are on the notification, isSeekActive turns false, and plain position
     * updates stop forcing refreshes.
     */
    private static boolean seekAllowed = true;
    /**
     * The status when the current notification was first requested. refreshAfterForeground uses it
     * for the first full refresh after the service goes foreground.
     */
    private static MediaControl.PlayState notificationStatus = MediaControl.PlayState.Unknown;
    /**
     * Copy of artworkBitmap scaled through BitmapUtils with 140 dp for both size arguments.
     * refreshMediaSession passes it to showNotification as the large icon.
     */
    private static Bitmap scaledArtwork = null;
    /**
     * Time a service start was requested, or -1. It is reset once the service has gone foreground
     * or on teardown.
     */
    private static long serviceStartedAt = -1;
    /**
     * True between requesting the service and its foreground refresh. It stops repeated status
     * updates from issuing more start calls while currentNotification is still null.
     */
    private static boolean serviceStarting = false;
    private static Looper looper = null;
    /**
     * Time the current notification was requested, or -1. onDurationUpdate measures its
     * position-refresh window from this value.
     */
    private static long notificationCreatedAt = -1;
    /**
     * The status last published to the session by updatePlaybackState. isPlayToggleChange compares
     * incoming statuses against it.
     */
    private static MediaControl.PlayState lastStatus = MediaControl.PlayState.Unknown;
    @Nullable
    private static MediaSessionCompat mediaSession = null;
    /**
     * Whether the last published state carried a duration. This lets onDurationUpdate refresh
     * exactly when a duration first appears.
     */
    private static boolean durationKnown = false;
    /**
     * Rate in the last published playback state. A different rate from playerController makes
     * onDurationUpdate refresh.
     */
    private static float playbackRate = 1.0f;
    @Nullable
    private static Notification currentNotification = null;

    /**
     * Called with the notification service. A foreground start must show a notification at once,
     * so when no full notification exists yet, a placeholder built by createTempNotification is
     * used instead.
     */
    protected static void startForegroundNotification(MediaNotificationService service) {
        AppUtils.log("startForeground going to be called with notification " + (currentNotification == null) + Diagnostics.summary());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Uses the same id 367 as notify and cancel, so the full notification built later
            // replaces this one in place. From Q on, the media playback foreground type is
            // declared as well.
            service.startForeground(367, currentNotification == null ? createTempNotification() : currentNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            service.startForeground(367, currentNotification == null ? createTempNotification() : currentNotification);
        }
        AppUtils.log("startForeground called with notification " + Diagnostics.summary());
        // Posted, not called directly, so the refresh runs on mainHandler's thread after
        // startForeground has returned.
        mainHandler.post(() -> {
            refreshAfterForeground();
        });
    }

    /**
     * Image index 0 restarts the artwork search at the first image. Clearing serviceStarting lets
     * a later teardown and new media start the service again.
     */
    private static void refreshAfterForeground() {
        refreshMediaSession(notificationStatus, artworkBitmap, scaledArtwork, 0);
        serviceStartedAt = -1;
        serviceStarting = false;
    }

    @WorkerThread
    private static void refreshMediaSession(final MediaControl.PlayState status, final Bitmap ourArtworkBitmap, final Bitmap ourScaledArtworkBitmap, final int imagePosition) {
        final MediaInfo mediaInfo;
        AppUtils.log("Start notification if needed on " + Thread.currentThread());
        mediaInfo = playerController.getMediaInfo2();
        final Bitmap checkedArtworkBitmap = checkBitmap(ourArtworkBitmap, mediaInfo);
        final Bitmap checkedBitmap = checkBitmap(ourScaledArtworkBitmap, mediaInfo);
        final Context context = getAppContext();
        // fromCallable defers creation until subscription, so a second call reuses the session the
        // first call stored.
        Observable.fromCallable(() -> {
            return createMediaSession(context);
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.from(mainHandler.getLooper())).subscribe((session) -> {
            onMediaSessionReady(status, checkedArtworkBitmap, mediaInfo, imagePosition, context, checkedBitmap, session);
        }, (throwable) -> {
            onMediaSessionError(throwable);
        });
    }

    private static void onMediaSessionReady(MediaControl.PlayState status, Bitmap checkedArtworkBitmap, MediaInfo mediaInfo, int imagePosition, Context context, Bitmap checkedBitmap, MediaSessionCompat session) throws Exception {
        // Stored before the later steps because updatePlaybackState and showNotification read the
        // static field, not the parameter. It also lets ArtworkTarget's checks see a live session.
        mediaSession = session;
        session.setActive(true);
        // Playback state and metadata are published before the notification is built, so the
        // MediaStyle token points at a session that already holds current state.
        updatePlaybackState(status, checkedArtworkBitmap, mediaInfo, imagePosition);
        NotificationManager notificationManager = getNotificationManager();
        // The channel must exist before notify on O and later. Creating it again with the same id
        // is allowed by the platform.
        createNotificationChannel(context, notificationManager);
        showNotification(mediaInfo, checkedBitmap, context, notificationManager);
    }

    /**
     * Logs the error and then throws from the subscriber's error handler. The exception leaves
     * this method and goes to RxJava's global error handling.
     */
    private static void onMediaSessionError(Throwable throwable) throws Exception {
        AppUtils.log("Got exception " + throwable);
        Log.w(LOG_TAG, throwable);
        throw new RuntimeException("Exception getting media session " + mediaSession);
    }

    private static void cancelNotification(MediaControl.PlayState playStatus) {
        // Clearing the field marks that no notification exists, so the next valid status builds a
        // new one and requests the service again.
        getNotificationManager().cancel(367);
        currentNotification = null;
    }

    private static void stopNotificationService(MediaControl.PlayState playStatus) {
        // Does nothing when the application gives no context.
        Context context = getAppContext();
        if (context != null) {
            AppUtils.log("Ending service " + playStatus);
            Intent stopService = new Intent(context, MediaNotificationService.class);
            context.stopService(stopService);
        }
    }

    protected static Context getAppContext() {
        return AppUtils.getApplication().getContext();
    }

    private static ApplicationInformationInterface getAppScope() {
        return AppUtils.getApplication();
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posted so the flag changes on mainHandler's thread, in order with the status runnables that
     * read it.
     */
    public static void postServiceRunning(final boolean running) {
        mainHandler.post(() -> {
            setServiceRunning(running);
        });
    }

    /**
     * DeadSystemException exists only from API 24 (N), so on older releases this always returns
     * false.
     */
    private static boolean isDeadSystemException(RuntimeException re) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return re.getCause() instanceof DeadSystemException;
        }
        return false;
    }

    /**
     * One instance per image attempt. It remembers the URL, media and index, so results that
     * arrive for media no longer playing are ignored and a failure can step to the next index.
     */
    private static class ArtworkTarget extends CustomTarget<Bitmap> {
        private final int index;
        private final MediaInfo track;
        private final String url;

        public ArtworkTarget(String url, MediaInfo track, int index) {
            this.track = track;
            this.index = index;
            this.url = url;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            // Glide callbacks are handed to mainHandler so the static artwork fields change on the
            // same thread as the refreshes.
            mainHandler.post(() -> {
                onArtworkLoaded(resource);
            });
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // Example: image 0 fails and loadArtwork is tried with index 1. If the media has two
            // images and index 1 also fails, index 2 is not below the size of 2, and loading
            // stops.
            Log.w(LOG_TAG, "Failed");
            mainHandler.post(() -> {
                loadNextArtwork();
            });
        }

        // Falls back to the next image of the current media, if it is still the one playing.
        private void loadNextArtwork() {
            // Read once into a local so the null check and the call use the same session.
            MediaSessionCompat session = mediaSession;
            // The chain stops once the notification is gone, the session is released or different
            // media is playing.
            if (currentNotification != null && session != null && track.equals(playerController.getMediaInfo2())) {
                loadArtwork(session, track, index + 1);
            }
        }

        private void onArtworkLoaded(Bitmap resource) {
            Log.i(LOG_TAG, "Got image resource " + resource);
            // After setArtwork, the refresh gets index + 1. If checkBitmap then rejects the image
            // (for example one 40 px or smaller), updateMediaMetadata loads the next index.
            // Otherwise the stored bitmap is used and no further load starts.
            if (currentNotification != null && mediaSession != null && track.equals(playerController.getMediaInfo2()) && resource != null) {
                setArtwork(resource, url);
                Log.i(LOG_TAG, "Starting notification on resource ready");
                refreshMediaSession(playerController.getLastPlayStatus(), artworkBitmap, scaledArtwork, index + 1);
                // The request is finished, so the reference is dropped only after the image has
                // been accepted.
                artworkTarget = null;
            }
        }
    }

    private static void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    /**
     * Posted so the provider changes on mainHandler's thread. It can be called from the volume
     * listener's callback.
     */
    public static void postVolume(final float volume) {
        mainHandler.post(() -> {
            applyVolume(volume);
        });
    }

    /**
     * Maps a 0 to 1 fraction onto the provider's 25 steps with truncation. For example, 0.6
     * becomes 15 and 0.99 becomes 24 (24.75 truncated). Without a provider it does nothing.
     */
    private static void applyVolume(float volume) {
        if (volumeProvider != null) {
            int newVolume = (int) (volume * 25.0f);
            Log.i(LOG_TAG, "Setting volume on volume provider " + newVolume);
            volumeProvider.setCurrentVolume(newVolume);
        }
    }

    /**
     * Absolute provider with 25 steps. Steps become device percent at 4 per step, so step 25 is
     * 100 percent. lastVolume is volatile so that the value written by one callback is seen by the
     * next.
     */
    private static class RemoteVolumeProvider extends VolumeProviderCompat {
        private volatile int lastVolume = -1;

        public RemoteVolumeProvider() {
            // Starts at step 0. The device's real volume arrives later through getVolumeAndUpdate
            // and postVolume.
            super(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25, 0);
        }

        @Override
        public void onAdjustVolume(int direction) {
            super.onAdjustVolume(direction);
            int currentVolume = getCurrentVolume();
            Log.i(LOG_TAG, "Volume adjust " + direction + " for current volume " + currentVolume);
            if (direction != 0) {
                // Example: current step 10 pressed up gives 10 * 4 + 4 = 44 percent, and pressed
                // down gives 36.
                int newVolume = (currentVolume * 4) + (direction > 0 ? 4 : -4);
                Log.i(LOG_TAG, "Volume set from direction " + newVolume);
                // A target equal to the last one sent is skipped, so repeated key events do not
                // resend the same percent.
                if (this.lastVolume != newVolume) {
                    this.lastVolume = newVolume;
                    MediaNotificationHelper.playerController.setVolumePercent(newVolume, null);
                }
            }
        }

        @Override
        public void onSetVolumeTo(int volume) {
            super.onSetVolumeTo(volume);
            // Example: step 13 becomes 52 percent.
            int newVolume = volume * 4;
            Log.i(LOG_TAG, "Volume set " + newVolume);
            if (this.lastVolume != newVolume) {
                this.lastVolume = newVolume;
                MediaNotificationHelper.playerController.setVolumePercent(newVolume, null);
            }
        }
    }

    /**
     * Forwards the session's transport controls to playerController, whether they come from the
     * media notification, the lock screen or media buttons.
     */
    private static class MediaSessionCallback extends MediaSessionCompat.Callback {
        MediaSessionCallback() {
        }

        @Override
        public void onStop() {
            MediaNotificationHelper.playerController.getMediaControls().resume();
        }

        @Override
        public void onPause() {
            MediaNotificationHelper.playerController.getMediaControls().pause();
        }

        @Override
        public void onPlay() {
            MediaNotificationHelper.playerController.getMediaControls().play();
        }

        @Override
        public void onSeekTo(long position) {
            // The session gives the position as a long in milliseconds, and it is narrowed to int
            // for seekAndRefresh.
            MediaNotificationHelper.playerController.seekAndRefresh((int) position);
        }

        @Override
        public void onFastForward() {
            MediaNotificationHelper.playerController.getMediaControls().fastForward(1);
        }

        @Override
        public void onRewind() {
            MediaNotificationHelper.playerController.getMediaControls().rewind(1);
        }
    }

    /**
     * Cheap pre-check on the caller's thread, then a second check on mainHandler before
     * refreshing. Example: lastStatus Paused with status Playing makes statusChange true, and a
     * refresh is posted whatever the position.
     */
    public static void onDurationUpdate(MediaInfo mediaInfo, long position, MediaControl.PlayState status, boolean bigChange) {
        final boolean statusChange = isPlayToggleChange(status);
        final long duration = playerController.getLastDuration();
        float newRate = playerController.getPlaybackRate();
        Log.i(LOG_TAG, "Duration update " + duration + " position " + position + " and status " + statusChange + " from " + lastStatus + ":" + status + " and playbackrate " + newRate + " and big change " + bigChange);
        final boolean rateChange = playbackRate != newRate;
        // Example: durationKnown false, the duration goes from -1 to 120000 and the status is
        // valid. The refresh then publishes the duration and adds seek-to.
        final boolean justKnown = !durationKnown && isDurationKnown(duration) && playerController.isValidStatus(status);
        // Position updates only refresh the notification during its first three minutes.
        if ((notificationCreatedAt + 180000 > System.currentTimeMillis() && isSeekActive(mediaInfo, position)) || statusChange || justKnown || rateChange || (bigChange && playerController.isValidStatus(status))) {
            Log.i(LOG_TAG, "Will update notification due to position");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the runnable runs, because a teardown or a refresh posted
                    // in between may have changed currentNotification or seekAllowed.
                    if (isSeekActive(mediaInfo, position) || statusChange || justKnown || rateChange || bigChange) {
                        refreshMediaSession(status, artworkBitmap, scaledArtwork, 0);
                    }
                }
            });
        }
    }

    private static boolean isSeekActive(MediaInfo mediaInfo, long position) {
        return currentNotification != null && seekAllowed && canSeek(mediaInfo, position);
    }

    public static boolean isPlayToggleChange(MediaControl.PlayState status) {
        // Only a direct Playing to Paused change, or the reverse, counts. Unknown to Playing
        // returns false.
        if (status == MediaControl.PlayState.Playing && lastStatus == MediaControl.PlayState.Paused) {
            return true;
        }
        if (status == MediaControl.PlayState.Paused && lastStatus == MediaControl.PlayState.Playing) {
            return true;
        }
        return false;
    }

    // Drops a bitmap that no longer belongs to the current media or is too small.
    private static Bitmap checkBitmap(Bitmap checkedArtworkBitmap, MediaInfo mediaInfo) {
        // A null bitmap passes through unchanged.
        if (checkedArtworkBitmap != null) {
            Log.i(LOG_TAG, "Checking bitmap");
            boolean found = false;
            // With no media or no images, found stays false and any bitmap is dropped.
            List<PosterImage> images = mediaInfo != null ? mediaInfo.getTracks() : null;
            if (images != null && !images.isEmpty()) {
                Iterator<PosterImage> it = images.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PosterImage track = it.next();
                    String logoUri = track.getUrl();
                    if (logoUri != null && logoUri.equals(artworkUrl)) {
                        found = true;
                        break;
                    }
                }
            }
            // Both sides must exceed 40 px. For example, a 40x300 image is rejected. Rejection
            // also clears all three stored artwork fields, so the next refresh starts a new load.
            if (!found || checkedArtworkBitmap.getWidth() <= 40 || checkedArtworkBitmap.getHeight() <= 40) {
                resetLastBitmap();
                checkedArtworkBitmap = null;
            }
        }
        return checkedArtworkBitmap;
    }

    private static void clearMediaSession() {
        if (mediaSession != null) {
            // Publishes STOPPED with an unknown position before deactivation and release, so
            // controllers see playback end. A released session cannot be updated afterwards.
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
            mediaSession.setPlaybackState(stateBuilder.build());
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
            // A new session built later gets a fresh provider from updatePlaybackState.
            volumeProvider = null;
            AppUtils.log("mediasession cleared " + mediaSession + " on " + Thread.currentThread());
        }
    }

    private static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only O and later have channels. The channel has no sound and a vibration pattern of
            // just {0}, with vibration enabled.
            NotificationChannel channel = new NotificationChannel("wvc_casting_notification_high", context.getString(R.string.X), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[]{0});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            // Deleting the channel id used before runs on the app's executor, off the calling
            // thread.
            getAppScope().getExecutor().execute(() -> {
                deleteOldChannel(notificationManager);
            });
        }
    }

    private static void deleteOldChannel(NotificationManager notificationManager) {
        // Checked first so the delete runs only when the old channel still exists.
        if (notificationManager.getNotificationChannel("wvc_casting_notification") != null) {
            notificationManager.deleteNotificationChannel("wvc_casting_notification");
        }
    }

    private static void showNotification(MediaInfo mediaInfo, Bitmap checkedArtworkBitmap, Context context, NotificationManager notificationManager) {
        // Visibility 1 is public; a media-style notification shows at once (androidx.core below
        // 1.7 has no foreground service behavior to ask for it). It is ongoing and not auto-cancelled, so the user cannot swipe it away while
        // casting.
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, "wvc_casting_notification_high").setSmallIcon(R.drawable.s).setContentTitle(playerController.getMediaTitle()).setOngoing(true).setAutoCancel(false).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(createContentIntent()).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The caller passes the scaled artwork here, or null when there is none or on the retry.
        if (checkedArtworkBitmap != null) {
            AppUtils.log("Bitmap " + checkedArtworkBitmap.getHeight() + "x" + checkedArtworkBitmap.getWidth());
            mNotifyBuilder.setLargeIcon(checkedArtworkBitmap);
        }
        if (mediaInfo != null && !TextUtils.isEmpty(mediaInfo.getDescription())) {
            mNotifyBuilder.setContentText(mediaInfo.getDescription());
        }
        MediaStyle style = new MediaStyle();
        // Without a session the notification still shows, but the style has no token to link it to
        // the session.
        if (mediaSession != null) {
            style.setMediaSession(mediaSession.getSessionToken());
        }
        addPlaybackActions(context, mNotifyBuilder, style, mediaInfo);
        // On TV the style is left off, but the actions added above stay on the builder.
        if (!AppConfig.isTv) {
            mNotifyBuilder.setStyle(style);
        }
        try {
            Notification notification = mNotifyBuilder.build();
            // Stored before notify, so startForegroundNotification reuses the full notification
            // from here on.
            currentNotification = notification;
            notificationManager.notify(367, notification);
        } catch (RuntimeException re) {
            Log.w(LOG_TAG, "Got exception notifying ", re);
            String lowerCase = re.getMessage().toLowerCase(Locale.ENGLISH);
            // A failure mentioning bitmaps retries once with no icon. The retry passes null, so
            // neither retry branch can match again.
            if (lowerCase.contains("bitmap") && checkedArtworkBitmap != null) {
                Log.i(LOG_TAG, "Retry without bitmap");
                AppUtils.log("Retrying notification without bitmap " + re);
                showNotification(mediaInfo, null, context, notificationManager);
            } else if (lowerCase.contains("bad array lengths") && checkedArtworkBitmap != null) {
                Log.i(LOG_TAG, "Retry without bitmap");
                AppUtils.log("Retrying notification without bitmap " + re);
                showNotification(mediaInfo, null, context, notificationManager);
            } else if (re.getCause() == null || !isDeadSystemException(re)) {
                throw re;
            } else {
                AppUtils.log("dead system");
                AppUtils.logEvent("dead_system", "media_notification", null);
                AppUtils.reportException(re);
                Log.w(LOG_TAG, "Dead system", re);
                AppUtils.getApplication().reportDeadSystem(null);
            }
        }
    }

    private static PendingIntent createActionIntent(int id, String action) {
        // Each action has its own request code and action string, limited to this package, so the
        // system keeps six separate broadcast PendingIntents. The flags come from
        // MediaControlHelper.
        return PendingIntent.getBroadcast(getAppContext(), id, new Intent(action).setPackage(getAppContext().getPackageName()), MediaControlHelper.Companion.getPendingIntentFlags());
    }

    private static PendingIntent createContentIntent() {
        // Tapping the notification opens PlayingActivity.
        Intent intent = new Intent(getAppContext(), PlayingActivity.class);
        return PendingIntent.getActivity(getAppContext(), 325212, intent, MediaControlHelper.Companion.getPendingIntentFlags());
    }

    private static Notification createTempNotification() {
        // Placeholder with only an icon and text, no title, actions or artwork. It is not stored
        // in currentNotification, so the first full notification posted with id 367 replaces it.
        Log.w(LOG_TAG, "Temp notification");
        NotificationManager notificationManager = getNotificationManager();
        Context context = getAppContext();
        createNotificationChannel(context, notificationManager);
        return new NotificationCompat.Builder(context, "wvc_casting_notification_high").setSmallIcon(R.drawable.s).setContentText(context.getString(R.string.d1)).setOngoing(true).setAutoCancel(false).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(createContentIntent()).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
    }

    private static void resetLastBitmap() {
        // All three fields are cleared together so checkBitmap never sees a bitmap paired with a
        // stale URL.
        Log.w(LOG_TAG, "Resetting last bitmap");
        artworkBitmap = null;
        artworkUrl = null;
        scaledArtwork = null;
    }

    private static void addPlaybackActions(Context context, NotificationCompat.Builder mNotifyBuilder, MediaStyle style, MediaInfo mediaInfo) {
        // Button order is rewind, back, play/pause, forward, fast forward, stop, with rewind and
        // fast forward only when the device cannot seek. The compact view shows back, play/pause
        // and stop.
        PendingIntent stop = createActionIntent(23554, "com.garvelin.cast.stop");
        PendingIntent playToggle = createActionIntent(23234, "com.garvelin.cast.playtoggle");
        PendingIntent forward = createActionIntent(98743, "com.garvelin.cast.forward");
        PendingIntent back = createActionIntent(69323, "com.garvelin.cast.back");
        PendingIntent rewind = createActionIntent(27931, "com.garvelin.cast.rewind");
        PendingIntent fastForward = createActionIntent(13552, "com.garvelin.cast.fastforward");
        long currentPositionLong = playerController.getLastPosition();
        ArrayList<Integer> compactActions = new ArrayList<>();
        // Example: a device that cannot seek but can rewind and fast forward gets rewind(0),
        // play/pause(1), fast forward(2) and stop(3), with compact indices [1, 3].
        if (playerController.canRewind() && !playerController.canSeek()) {
            mNotifyBuilder.addAction(R.drawable.d, context.getString(R.string.P), rewind);
        }
        // Example: seekable media at a position above 0 gets back(0), play/pause(1), forward(2)
        // and stop(3), with compact indices [0, 1, 3].
        if (canSeek(mediaInfo, currentPositionLong)) {
            mNotifyBuilder.addAction(R.drawable.p, context.getString(R.string.L), back);
            // mActions is the builder's own list, so size minus 1 is the index of the action just
            // added.
            compactActions.add(mNotifyBuilder.mActions.size() - 1);
            seekAllowed = false;
        } else {
            seekAllowed = true;
        }
        // The icon follows the paused status, while the label is the same either way.
        mNotifyBuilder.addAction(playerController.isPausedStatus() ? R.drawable.o : R.drawable.m, context.getString(R.string.N), playToggle);
        compactActions.add(mNotifyBuilder.mActions.size() - 1);
        // Re-evaluated with the same arguments, so forward appears exactly when back did.
        if (canSeek(mediaInfo, currentPositionLong)) {
            mNotifyBuilder.addAction(R.drawable.r, context.getString(R.string.R), forward);
        }
        if (playerController.canFastForward() && !playerController.canSeek()) {
            mNotifyBuilder.addAction(R.drawable.c, context.getString(R.string.H), fastForward);
        }
        mNotifyBuilder.addAction(R.drawable.t, context.getString(R.string.T), stop);
        compactActions.add(mNotifyBuilder.mActions.size() - 1);
        // The compact list holds at most three entries (back, play/pause, stop), matching what
        // MediaStyle's compact view accepts.
        int[] notificationCompactActions = new int[compactActions.size()];
        for (int i = 0; i < compactActions.size(); i++) {
            notificationCompactActions[i] = compactActions.get(i);
        }
        style.setShowActionsInCompactView(notificationCompactActions);
    }

    private static boolean canSeek(MediaInfo mediaInfo, long currentPositionLong) {
        boolean canSeek = false;
        // Needs device seek support, a reported position above 0, and a URL that M3u8ToTsServlet
        // does not report as m3u8. A null media passes the URL test. Example: position 0 gives
        // false, so seek buttons wait for a first position.
        if (playerController.canSeek() && currentPositionLong > 0 && (mediaInfo == null || !M3u8ToTsServlet.isM3u8Url(mediaInfo.getUrl()))) {
            canSeek = true;
        }
        Log.i(LOG_TAG, "Can seek check " + canSeek);
        return canSeek;
    }

    private static void setArtwork(Bitmap bitmap, String url) {
        // The full bitmap is kept for the session metadata, and the scaled copy for the
        // notification icon.
        artworkBitmap = bitmap;
        scaledArtwork = BitmapUtils.scaleBitmap(bitmap, ActivityUtils.dpToPx(140), ActivityUtils.dpToPx(140));
        artworkUrl = url;
    }

    private static boolean updateMediaMetadata(MediaSessionCompat session, Bitmap checkedArtworkBitmap, MediaInfo mediaInfo, int imagePosition, long duration) {
        // Returns true only when the metadata was set. A null session returns false and changes
        // nothing.
        if (session != null) {
            session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, playerController.getMediaTitle());
            // When album art is turned off for the app, null is stored explicitly, so any earlier
            // art is removed from the metadata.
            if (getAppScope().isAlbumArtEnabled()) {
                metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, checkedArtworkBitmap);
            } else {
                metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
            }
            // Duration is added only when it is 0 or more. A value of -1 leaves the key out.
            if (isDurationKnown(duration)) {
                metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            }
            try {
                session.setMetadata(metadata.build());
                // A new load starts only after setMetadata succeeds and no accepted bitmap exists.
                // An exception skips the load, and this returns false.
                if (checkedArtworkBitmap == null) {
                    loadArtwork(session, mediaInfo, imagePosition);
                }
                return true;
            } catch (RuntimeException re) {
                AppUtils.reportException(re);
                Log.w(LOG_TAG, re);
                return false;
            } catch (OutOfMemoryError e) {
                Log.w(LOG_TAG, e);
                return false;
            }
        }
        return false;
    }

    private static void updatePlaybackState(MediaControl.PlayState status, Bitmap checkedArtworkBitmap, MediaInfo mediaInfo, int imagePosition) {
        // Reads the static mediaSession directly, so a session must already be set.
        // onMediaSessionReady does that just before calling this.
        AppUtils.log("mediasession " + mediaSession + " on " + Thread.currentThread());
        PlaybackStateCompat.Builder mPlaybackStateCompatBuilder = new PlaybackStateCompat.Builder();
        long duration = playerController.getLastDuration();
        boolean hasDuration = isDurationKnown(duration);
        if (hasDuration) {
            // Play, pause, rewind, fast forward, seek-to and play/pause. Without a duration the
            // same set lacks seek-to, so the system seek bar appears only once a duration is
            // known.
            mPlaybackStateCompatBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE);
            durationKnown = true;
        } else {
            mPlaybackStateCompatBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_PLAY_PAUSE);
            durationKnown = false;
        }
        // Stored so onDurationUpdate can tell when the device rate changes.
        playbackRate = playerController.getPlaybackRate();
        // Only PAUSED or PLAYING is published. Without a duration, the position is sent as
        // unknown. For example, a duration of -1 hides progress even if a position exists.
        mPlaybackStateCompatBuilder.setState(playerController.isPausedState(status) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING, hasDuration ? playerController.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, playbackRate);
        mediaSession.setPlaybackState(mPlaybackStateCompatBuilder.build());
        updateMediaMetadata(mediaSession, checkedArtworkBitmap, mediaInfo, imagePosition, duration);
        // The provider is created at most once per session. It starts at step 0 until the device
        // answers the volume request, and postVolume then applies the answer.
        if (volumeProvider == null && playerController.canControlVolume() && playerController.getHost().hasVolumeControl()) {
            volumeProvider = new RemoteVolumeProvider();
            playerController.getVolumeAndUpdate(new VolumeControl.VolumeListener() {
                @Override
                public void onError(ServiceError error) {
                }

                @Override
                public void onSuccess(Float object) {
                    postVolume(object);
                }
            });
        }
        VolumeProviderCompat localVolumeProvider = volumeProvider;
        if (localVolumeProvider != null) {
            // Routes the system volume keys for this session to RemoteVolumeProvider instead of
            // local stream volume.
            mediaSession.setPlaybackToRemote(localVolumeProvider);
        }
        // Updated last, so isPlayToggleChange compares against what the session now shows.
        lastStatus = status;
    }

    private static void registerPhoneStateReceiver() {
        // The null check means repeated valid statuses register one receiver only.
        // unregisterPhoneStateReceiver undoes it.
        if (phoneStateReceiver == null) {
            PhoneStateReceiver receiver = new PhoneStateReceiver();
            phoneStateReceiver = receiver;
            getAppContext().registerReceiver(receiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        }
    }

    private static void unregisterPhoneStateReceiver() {
        if (phoneStateReceiver != null) {
            getAppContext().unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
    }

    private static void loadArtwork(MediaSessionCompat session, MediaInfo mediaInfo, int imagePosition) {
        // No media, no image at imagePosition, or an empty URL ends the search without trying
        // later indices. Example: with three images, index 3 loads nothing.
        if (mediaInfo != null) {
            List<PosterImage> images = mediaInfo.getTracks();
            if (images != null && images.size() > imagePosition) {
                Log.i(LOG_TAG, "Loading image index " + imagePosition + " of " + images.size());
                String trackUri = images.get(imagePosition).getUrl();
                if (!TextUtils.isEmpty(trackUri)) {
                    // The target posts its result back through mainHandler, and only the request's
                    // target is kept in artworkTarget.
                    artworkTarget = com.bumptech.glide.Glide.with(getAppContext()).asBitmap().load(ImageLoadHelper.getImageModel(trackUri, false)).into(new ArtworkTarget(trackUri, mediaInfo, imagePosition));
                }
            }
        }
    }

    private static void startWakeLock(MediaControl.PlayState playStatus, boolean shouldKeepLock) {
        Log.i(LOG_TAG, "Call to startWakeLock");
        Bundle eventParams = new Bundle();
        // A false decision releases both locks and the doze watch through cancelWakeLock.
        if (!shouldKeepLock) {
            Log.w(LOG_TAG, "Wake lock not needed");
            cancelWakeLock();
            eventParams.putBoolean("shouldKeepLock", false);
        } else {
            eventParams.putBoolean("shouldKeepLock", true);
            PowerManager powerManager = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
            WifiManager mgr = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
            if (wakeLock == null) {
                // A partial wake lock keeps the CPU running while the screen may turn off. The
                // Wi-Fi lock keeps the radio in high-performance mode while casting.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockTags.WAKE_LOCK_TAG);
            }
            if (wifiLock == null) {
                wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IBWIFILock");
            }
            // Each lock has its own try, so a failure with the wake lock still lets the Wi-Fi lock
            // be taken. Failures are reported, not thrown.
            try {
                if (!wakeLock.isHeld()) {
                    eventParams.putBoolean("lockHeldAlready", false);
                    Log.i(LOG_TAG, "acquiring wakelock");
                    // Acquired without a timeout, so it is held until cancelWakeLock releases it.
                    wakeLock.acquire();
                    wakeLockAcquiredAt = System.currentTimeMillis();
                } else {
                    eventParams.putBoolean("lockHeld", true);
                    Log.i(LOG_TAG, "Wakelock was already acquired");
                }
            } catch (Throwable t) {
                Log.w(LOG_TAG, "User not allowed to get wake lock", t);
                AppUtils.reportException(t);
            }
            try {
                if (!wifiLock.isHeld()) {
                    eventParams.putBoolean("wifiLockHeldAlready", false);
                    Log.i(LOG_TAG, "acquiring wifilock");
                    wifiLock.acquire();
                } else {
                    eventParams.putBoolean("wifiLockHeld", true);
                    Log.i(LOG_TAG, "Wifilock was already acquired");
                }
            } catch (Throwable t) {
                eventParams.putString("exception", t.getMessage());
                Log.w(LOG_TAG, "User not allowed to get wake lock", t);
                AppUtils.reportException(t);
            }
            // checkDozeState is a suspending call used through a hand-made continuation. It either
            // returns the result at once, or returns COROUTINE_SUSPENDED and resumes the
            // continuation later.
            if (AppConfig.dozeSupported) {
                eventParams.putBoolean("hasDoze", true);
                Continuation<Boolean> dozeContinuation = new Continuation<Boolean>() {
                    @Override
                    public CoroutineContext getContext() {
                        return Dispatchers.getIO();
                    }

                    @Override
                    public void resumeWith(Object value) {
                        getAppScope().dozeStateObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(newDozeState -> {
                            // DozeModeMonitor is registered only for a valid status when either
                            // the first doze check or the latest observed doze state is true.
                            boolean shouldRegister = playerController.isValidStatus(playStatus) && (newDozeState || (Boolean) value);
                            DozeModeMonitor.register(shouldRegister);
                        });
                    }
                };
                Object returned = getAppScope().checkDozeState(dozeContinuation);
                if (returned != IntrinsicsKt.getCOROUTINE_SUSPENDED()) dozeContinuation.resumeWith(returned);
            } else {
                eventParams.putBoolean("hasDoze", false);
            }
        }
        // One event is logged per call, with the flags gathered above, whichever branch ran.
        AppUtils.logEvent("wake_lock", eventParams);
        Log.i(LOG_TAG, "Ended call to start wakelock");
    }

    // Periodically refreshes the player state while media is active.
    private static void scheduleKeepAlive() {
        // The interval's first tick fires at once, then every 2 minutes. The subscription sits in
        // disposables, which both teardown paths clear.
        disposables.add(Observable.interval(0, 2, TimeUnit.MINUTES).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((tick) -> {
            keepAliveTick(tick);
        }));
    }

    private static void keepAliveTick(Long tick) throws Exception {
        // Only refreshes while media is active, so ticks while idle do nothing.
        if (playerController.isMediaActive()) {
            playerController.scheduleStateRefresh();
        }
    }

    private static void cancelWakeLock() {
        Log.i(LOG_TAG, "Call to cancelWakeLock");
        // It can be called when nothing is held, and then it only logs.
        if (wakeLock == null || !wakeLock.isHeld()) {
            Log.w(LOG_TAG, "There was no wake lock");
        } else {
            Log.i(LOG_TAG, "releasing wakelock");
            wakeLock.release();
            Bundle eventParams = new Bundle();
            // Example: acquired at T and released at T + 600000 reports a total of 600000 ms.
            eventParams.putLong("total", System.currentTimeMillis() - wakeLockAcquiredAt);
            eventParams.putLong("acq", wakeLockAcquiredAt);
            AppUtils.logEvent("wake_lock_release", eventParams);
        }
        // Both fields are nulled even when a lock was not held, so startWakeLock builds new locks
        // next time.
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) {
            Log.i(LOG_TAG, "releasing wifilock");
            wifiLock.release();
        }
        wifiLock = null;
        // Errors from unregistering the doze watch are reported, not thrown, so teardown
        // continues.
        try {
            DozeModeMonitor.unregister();
        } catch (Throwable t) {
            AppUtils.reportException(t);
            Log.w(LOG_TAG, t);
        }
    }

    private static void startNotificationService(MediaControl.PlayState playStatus) {
        // Skipped while a start is pending or the service runs. Flags are set whichever start
        // branch ran, even when a caught exception stopped the start.
        if (!serviceStarting && !serviceRunning) {
            Log.w(LOG_TAG, "STARTING service " + serviceStarting + ":" + serviceRunning);
            AppUtils.log("STARTING service: " + playStatus + ":" + serviceStarting + ":" + serviceRunning);
            Context context = getAppContext();
            Intent startService = new Intent(context, MediaNotificationService.class);
            startService.setPackage(context.getPackageName());
            // A plain start is used when foreground services are disabled in AppConfig or the app
            // is in the foreground. If the system rejects it with IllegalStateException, a
            // foreground start is tried when it is enabled.
            if (!AppConfig.foregroundServiceEnabled || AppConfig.isAppInForeground(context)) {
                try {
                    context.startService(startService);
                } catch (IllegalStateException e) {
                    AppUtils.reportException(e);
                    Log.w(LOG_TAG, e);
                    if (AppConfig.foregroundServiceEnabled) {
                        AppUtils.log("Got exception because not on foreground, trying to start foreground service");
                        context.startForegroundService(startService);
                    }
                }
            } else {
                AppUtils.log("Starting foreground service " + Diagnostics.summary());
                // From S on, a background foreground-service start can be refused with
                // ForegroundServiceStartNotAllowedException. It is reported instead of thrown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        context.startForegroundService(startService);
                        AppUtils.log("Started foreground service " + Diagnostics.summary());
                    } catch (ForegroundServiceStartNotAllowedException fna) {
                        Log.w(LOG_TAG, fna);
                        AppUtils.log("Failed to start foreground service " + AppConfig.isAppInForeground(context));
                        AppUtils.reportException(fna);
                    }
                } else {
                    // A service started this way must call startForeground soon after, and
                    // startForegroundNotification is the method here that does so.
                    context.startForegroundService(startService);
                    AppUtils.log("Started foreground service " + Diagnostics.summary());
                }
            }
            serviceStartedAt = System.currentTimeMillis();
            serviceStarting = true;
            return;
        }
        Log.w(LOG_TAG, "NOT STARTING SERVICE " + serviceStarting + ":" + serviceRunning);
    }

    private static MediaSessionCompat createMediaSession(Context context) throws Exception {
        // Returns the stored session when one exists. A new one is returned without being stored,
        // and onMediaSessionReady stores it.
        MediaSessionCompat existing = mediaSession;
        if (existing == null) {
            AppUtils.log("new media session ");
            MediaSessionCompat created = new MediaSessionCompat(context, LOG_TAG);
            created.setCallback(mediaSessionCallback);
            AppUtils.log("Returning medias session not null" + created);
            return created;
        }
        AppUtils.log("Already have media session " + existing);
        return existing;
    }

    @UiThread
    public static void updateForStatus(MediaControl.PlayState playStatus) {
        Continuation<Boolean> continuation = new Continuation<Boolean>() {
            @Override
            public CoroutineContext getContext() {
                return Dispatchers.getIO();
            }

            @Override
            public void resumeWith(Object value) {
                final boolean hasBackgroundAudio = (Boolean) value;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MediaControl.PlayState status = playerController.getLastPlayStatus();
                        AppUtils.log("Checking to start service for status " + status + " connected to " + playerController.getDevice() + " model " + playerController.getConnectedDeviceId());
                        boolean isValid = playerController.isValidStatus(status);
                        MediaInfo mediaInfo = playerController.getMediaInfo2();
                        Log.i(LOG_TAG, "Got state for service " + status);
                        // Teardown happens for an invalid status, no media, or image media. The
                        // service is stopped only when a notification exists, but the session,
                        // locks, receiver, timers, artwork and counters are reset in every case.
                        if (!isValid || mediaInfo == null || mediaInfo.getType() == MediaInfo.MediaType.IMAGE) {
                            Log.i(LOG_TAG, "Canceling service and notification");
                            if (currentNotification != null) {
                                Log.w(LOG_TAG, "Ending service and notification");
                                stopNotificationService(status);
                                setServiceRunning(false);
                                cancelNotification(status);
                            } else {
                                Log.w(LOG_TAG, "Not clearing notification as service hasn't started yet");
                            }
                            clearMediaSession();
                            cancelWakeLock();
                            unregisterPhoneStateReceiver();
                            disposables.clear();
                            resetLastBitmap();
                            serviceStarting = false;
                            serviceStartedAt = -1;
                            notificationCreatedAt = -1;
                            lastStatus = MediaControl.PlayState.Unknown;
                            return;
                        }
                        Log.i(LOG_TAG, "Starting service and notification check " + isValid);
                        // The full notification is built only after the service starts and
                        // startForegroundNotification refreshes. Until then currentNotification
                        // stays null, and the serviceStarting flag keeps repeated calls from
                        // starting the service again.
                        if (currentNotification == null) {
                            Log.i(LOG_TAG, "Making new notification");
                            notificationStatus = status;
                            notificationCreatedAt = System.currentTimeMillis();
                            startNotificationService(status);
                            scheduleKeepAlive();
                        } else {
                            Log.i(LOG_TAG, "Notification already exists");
                            // A pause or resume refreshes the play/pause button even when the device reports no position.
                            onDurationUpdate(mediaInfo, playerController.getLastPosition(), status, false);
                        }
                        // Run on every valid status. The receiver check and the lock checks keep
                        // repeated calls from piling up.
                        registerPhoneStateReceiver();
                        startWakeLock(status, hasBackgroundAudio);
                    }
                });
            }
        };
        // shouldKeepWakeLock is a suspend function called from Java. It returns the value directly
        // or COROUTINE_SUSPENDED, and in the second case the continuation is resumed later.
        Object returned = MediaControlHelper.Companion.getInstance().shouldKeepWakeLock(continuation);
        if (returned != IntrinsicsKt.getCOROUTINE_SUSPENDED()) continuation.resumeWith(returned);
    }

    public static boolean isDurationKnown(long duration) {
        // Zero counts as known. Negative values such as -1 mean the duration is unknown.
        return duration >= 0;
    }

    /** Whether the notification's service is running (MediaControlHelper keeps the locks for it). */
    public static boolean isRunning() {
        return serviceRunning;
    }

    /**
     * Ends the service and removes the notification once playback is over, with what the status
     * check tears down beside it (media session, locks, doze and phone watches, keep-alive).
     */
    public static void clear() {
        // Unlike the teardown in updateForStatus, this does not reset the artwork,
        // serviceStarting, the timestamps or lastStatus.
        mainHandler.post(() -> {
            if (currentNotification != null) {
                stopNotificationService(MediaControl.PlayState.Finished);
                setServiceRunning(false);
                cancelNotification(MediaControl.PlayState.Finished);
            }
            clearMediaSession();
            cancelWakeLock();
            unregisterPhoneStateReceiver();
            disposables.clear();
        });
    }

    /** A position the device reported after a seek: a big change, so the notification is refreshed. */
    public static void updatePosition(Long position) {
        // Passing bigChange as true means any valid status refreshes, even after the three-minute
        // window or when seek buttons are already shown.
        onDurationUpdate(playerController.getMediaInfo2(), position, playerController.getLastPlayStatus(), true);
    }
}
