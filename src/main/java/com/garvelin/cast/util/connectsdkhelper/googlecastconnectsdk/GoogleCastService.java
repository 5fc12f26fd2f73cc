/*
 * Connects by selecting the device's media route and becomes connected only once attachSession
 * accepts a session whose Cast device matches this service. All playback and volume calls go
 * through send, which takes the RemoteMediaClient from the stored session. It runs the command,
 * then answers the listener from the client once the receiver replies. The session field and the
 * connected flag are the only shared state: attachSession sets both, and onDisconnectInternal
 * clears both. Any command sent before attachSession, or after disconnect, fails with a "No cast
 * session" error.
 */
package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Arrays;
import java.util.function.Function;

import unnamed.Capability;
import unnamed.DialLaunchResult;
import unnamed.DiscoveryFilter;
import unnamed.DiscoveryManager;
import unnamed.MediaControl;
import unnamed.MediaInfo;
import unnamed.MediaPlayer;
import unnamed.ResponseHelper;
import unnamed.ResponseListener;
import unnamed.ServiceDescription;
import unnamed.ServiceError;
import unnamed.VolumeControl;

/**
 * The Chromecast service: connecting selects the device's media route, which makes the Cast
 * framework start a session; GoogleCastDiscoveryProvider hands the started session to the service
 * of the same cast device through attachSession. Over that session's remote media client it is
 * the device's media player, media control and volume control.
 */
public class GoogleCastService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    /**
     * Used both as the service name and as the first argument of the discovery filter.
     */
    public static final String ID = "Chromecast";
    private static final String TAG = "GoogleCastService";

    private Session session;

    public GoogleCastService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "Chromecast");
    }

    @Override
    public String getServiceName() {
        return ID;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    protected void updateCapabilitiesList() {
        // Each string names a feature that a method below serves through send; for example,
        // "MediaControl.Position" is answered by getPosition.
        getCapabilities().addAll(Arrays.asList("MediaPlayer.Play.Video", "MediaPlayer.Play.Audio", "MediaPlayer.Play.VideoAtPosition",
                "MediaPlayer.Close", "MediaControl.Play", "MediaControl.Pause", "MediaControl.Stop", "MediaControl.Seek",
                "MediaControl.Position", "MediaControl.Duration", "MediaControl.PlayState", "VolumeControl.Get", "VolumeControl.Set"));
    }

    /** Player, control and volume. */
    @Override
    public Capability.Priority getCapabilitySupport(Class<? extends Capability> capabilityType) {
        // Because the check is isInstance(this), any capability interface this class implements
        // gets NORMAL, and everything else gets NOT_SUPPORTED.
        return capabilityType.isInstance(this) ? Capability.Priority.NORMAL : Capability.Priority.NOT_SUPPORTED;
    }

    /** Selects this device's route on the main thread (MediaRouter is used from there only). */
    @Override
    public void connect() {
        // Connection is not reported here; listeners hear of it only when attachSession later
        // accepts the session that the Cast framework starts.
        ResponseHelper.post(() -> {
            MediaRouter router = MediaRouter.getInstance(DiscoveryManager.getInstance().getContext());
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                // The first route whose id equals the description's route id is selected, and the
                // loop stops there. When nothing matches, only a warning is logged and no failure
                // is reported to anyone.
                if (route.getId().equals(getServiceDescription().getRouteId())) {
                    router.selectRoute(route);
                    return;
                }
            }
            Log.w(TAG, "No route for " + getServiceDescription());
        });
    }

    /**
     * Takes the session when it runs on this service's cast device; false when it belongs to
     * another device.
     */
    public boolean attachSession(Session session, boolean isResume) {
        CastDevice device = session.getCastDevice();
        // The session is matched by comparing the Cast device id with the description's UUID. A
        // session with no device yet is rejected in the same way as one that belongs to another
        // device.
        if (device == null || !device.getDeviceId().equals(getServiceDescription().getUUID())) {
            return false;
        }
        Log.i(TAG, (isResume ? "Resumed " : "Attached ") + session);
        // The session is stored and the flag set before reportConnected, so listeners reacting to
        // the report can already send commands.
        this.session = session;
        connected = true;
        reportConnected(true);
        return true;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void onDisconnectInternal(boolean willFallback) {
        // endCurrentSession(true) also stops casting on the receiver, not only the local session.
        if (session != null) {
            CastContext.getSharedInstance(DiscoveryManager.getInstance().getContext()).getSessionManager().endCurrentSession(true);
        }
        // Clearing the session makes every later send call fail with "No cast session" until a new
        // session is attached.
        session = null;
        connected = false;
    }

    @Override
    public boolean isReady() {
        // Ready and connected are the same flag, which is set only by attachSession and cleared
        // only by onDisconnectInternal.
        return connected;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    // MediaPlayer

    @Override public boolean isCastDevice() { return true; }
    @Override public boolean isPlayMediaSupported() { return true; }

    @Override
    public void playMedia(MediaInfo media, boolean loop, MediaLoadListener listener) {
        // Starts from position 0 and passes a duration of 0, which the longer overload stores as
        // the stream duration.
        playMedia(media, 0, 0, loop, listener);
    }

    /** Loads the media on the receiver, playing from the position. */
    @Override
    public void playMedia(MediaInfo media, long position, long duration, boolean loop, MediaLoadListener listener) {
        // The media is always described as a buffered stream, with the caller's MIME type and
        // duration.
        com.google.android.gms.cast.MediaInfo castMedia = new com.google.android.gms.cast.MediaInfo.Builder(media.getUrl())
                .setContentType(media.getMimeType()).setStreamType(com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(duration).build();
        DialLaunchResult launch = new DialLaunchResult();
        launch.setService(this);
        launch.setType(DialLaunchResult.Type.Media);
        // load autoplays (true) from position. On success the listener receives a new
        // LaunchSession, built from a Media-type launch result that points at this service.
        send(client -> client.load(castMedia, true, position), listener, client -> new LaunchSession(launch, this));
    }

    /**
     * Stopping media is the same command as MediaControl.stop.
     */
    @Override public void stopMedia(ResponseListener<Object> listener) { stop(listener); }

    // MediaControl

    @Override public void play(ResponseListener<Object> listener) { send(RemoteMediaClient::play, listener, client -> null); }
    @Override public void pause(ResponseListener<Object> listener) { send(RemoteMediaClient::pause, listener, client -> null); }
    @Override public void stop(ResponseListener<Object> listener) { send(RemoteMediaClient::stop, listener, client -> null); }
    @Override public void seek(long position, ResponseListener<Object> listener) { send(client -> client.seek(position), listener, client -> null); }

    @Override public boolean isSeekSupported() { return true; }
    @Override public boolean isPositionSupported() { return true; }
    @Override public boolean isDurationSupported() { return true; }
    @Override public boolean isPlayStateSupported() { return true; }

    /** Each from a fresh status of the receiver. */
    @Override public void getPosition(PositionListener listener) { send(RemoteMediaClient::requestStatus, listener, RemoteMediaClient::getApproximateStreamPosition); }
    @Override public void getDuration(DurationListener listener) { send(RemoteMediaClient::requestStatus, listener, RemoteMediaClient::getStreamDuration); }

    @Override
    public void getPlayState(PlayStateListener listener) {
        // isPlaying is tested before isPaused, and any other receiver state is reported as Idle.
        send(RemoteMediaClient::requestStatus, listener, client -> client.isPlaying() ? PlayState.Playing : client.isPaused() ? PlayState.Paused : PlayState.Idle);
    }

    // VolumeControl

    @Override public boolean isVolumeSupported() { return true; }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        // The volume is passed unchanged to setStreamVolume, which uses the Cast scale of 0.0 to
        // 1.0.
        send(client -> client.setStreamVolume(volume), listener, client -> null);
    }

    @Override
    public void getVolume(VolumeListener listener) {
        // Reads the refreshed stream volume as a double and narrows it to float for the listener.
        send(RemoteMediaClient::requestStatus, listener, client -> (float) client.getMediaStatus().getStreamVolume());
    }

    /** Sends the command over the session's media client; on success the listener gets the answer read from the client then. */
    private <T> void send(Function<RemoteMediaClient, PendingResult<RemoteMediaClient.MediaChannelResult>> command,
                          ResponseListener<T> listener, Function<RemoteMediaClient, Object> answer) {
        // A missing session, or one that is not a CastSession, yields no client, and the listener
        // gets error code 0.
        RemoteMediaClient client = session instanceof CastSession ? ((CastSession) session).getRemoteMediaClient() : null;
        if (client == null) {
            ResponseHelper.error(listener, new ServiceError(0, "No cast session"));
            return;
        }
        // The answer function runs inside the callback, so it reads the client's state as of the
        // receiver's reply rather than as of the moment the command was sent.
        command.apply(client).setResultCallback(result -> {
            if (result.getStatus().isSuccess()) ResponseHelper.success(listener, answer.apply(client));
            else ResponseHelper.error(listener, new ServiceError(result.getStatus().getStatusCode(), result.getStatus().getStatusMessage()));
        });
    }
}
