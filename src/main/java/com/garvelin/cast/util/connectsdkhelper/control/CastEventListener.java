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
    void onDeviceAdded(ConnectableDevice device);

    void onCapabilityUpdated(ConnectableDevice connectableDevice, ServiceError error);

    void onDeviceRemoved(ConnectableDevice device);

    void onDeviceReady(ConnectableDevice device);

    /**
     * Called when the connection to the device was lost.
     */
    void onConnectionLost();

    /**
     * Called when the current time position has changed.
     *
     * @param newPosition the new time position of the media playing
     */
    void onPositionChanged(long newPosition);

    void onSubscriptionFailed(ConnectableDevice connectableDevice,
                              DeviceService service,
                              DeviceService.PairingType pairingType);

    /**
     * Position and duration are longs. origin and player are nullable, using
     * javax.annotation.Nullable.
     */
    void onPlaybackStatus(MediaInfo mediaInfo,
                          long position,
                          long duration,
                          int state,
                          @Nullable Object origin,
                          @Nullable MediaPlayer player,
                          int error);

    void onDeviceChanged(ConnectableDevice device);

    /**
     * Called whenever the media state on the device has changed.
     *
     * @param newState the new state of the media
     */
    void onMediaStateChanged(MediaControl.PlayState newState);

    /**
     * Called whenever the volume has changed.
     *
     * @param volume the new volume
     */
    void onVolumeChanged(Long volume);

    /**
     * Takes the same arguments as onPlaybackStatus; origin and player may be null here too.
     */
    void onPlaybackError(MediaInfo mediaInfo,
                         long position,
                         long duration,
                         int state,
                         @Nullable Object origin,
                         @Nullable MediaPlayer player,
                         int error);

    /**
     * Called when the launch session has ended for you to reset.
     */
    void onSessionEnded();

    /**
     * mediaInfo is marked nullable here, while onMediaUnloaded's info carries no such mark.
     */
    void onMediaLoaded(@Nullable MediaInfo mediaInfo);

    void onSearchStarted();

    void onPairingRequired(ConnectableDevice device, CastSessionManager.ConnectCallback connectCallback);

    void onMediaUnloaded(MediaInfo info);
}
