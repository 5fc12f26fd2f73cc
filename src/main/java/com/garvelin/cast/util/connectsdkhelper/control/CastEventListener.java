package com.garvelin.cast.util.connectsdkhelper.control;

import javax.annotation.Nullable;

import com.connectsdk.service.DeviceService;

import unnamed.ConnectableDevice;
import unnamed.MediaControl;
import unnamed.MediaInfo;
import unnamed.MediaPlayer;
import unnamed.ServiceError;

/**
 * Callbacks for device and media events.
 */
public interface CastEventListener {
    void onFailedToGoFullScreen(ConnectableDevice device);

    void onConnectionFailed(ConnectableDevice connectableDevice, ServiceError error);

    void onSubtitleLoadFailed(ConnectableDevice device);

    void onFailedToAutoPlay(ConnectableDevice device);

    /**
     * Called when the volume level has changed.
     */
    void onVolumeChanged();

    /**
     * Called when the current time position has changed.
     *
     * @param newPosition the new time position of the media playing
     */
    void onPositionChanged(long newPosition);

    void onPairingRequired(ConnectableDevice connectableDevice,
                              DeviceService service,
                              DeviceService.PairingType pairingType);

    /**
     * Position and duration are longs. origin and player are nullable, using
     * javax.annotation.Nullable.
     */
    void onPlayFailure(MediaInfo mediaInfo,
                          long position,
                          long duration,
                          int state,
                          @Nullable Object origin,
                          @Nullable MediaPlayer player,
                          int error);

    void onDisconnected(ConnectableDevice device);

    /**
     * Called whenever the media state on the device has changed.
     *
     * @param newState the new state of the media
     */
    void onPlayStateChanged(MediaControl.PlayState newState);

    /**
     * Called whenever the duration of the media has changed.
     *
     * @param duration the new duration
     */
    void onDurationChanged(Long duration);

    /**
     * Takes the same arguments as onPlayFailure; origin and player may be null here too.
     */
    void onMediaFailure(MediaInfo mediaInfo,
                         long position,
                         long duration,
                         int state,
                         @Nullable Object origin,
                         @Nullable MediaPlayer player,
                         int error);

    /**
     * Called when the user stopped the playback.
     */
    void onUserStoppedPlayback();

    /**
     * mediaInfo is marked nullable here, while onPlaySuccess's info carries no such mark.
     */
    void onMediaInfoChanged(@Nullable MediaInfo mediaInfo);

    void onSeekCompleted();

    void onConnected(ConnectableDevice device, CastSessionManager.ConnectCallback connectCallback);

    void onPlaySuccess(MediaInfo info);
}
