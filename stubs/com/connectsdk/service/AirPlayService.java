/*
 * Stand-in for the device-control library's AirPlay service: AirPlay video over HTTP to the
 * device's port. Connect asks /server-info (200: connected and authorized); /play posts the URL
 * and the start position, /rate plays and pauses, /scrub seeks and reads position and duration,
 * /playback-info gives the play state, /stop stops. AirPlay video has no volume.
 */
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.Capability;
import unnamed.DialLaunchResult;
import unnamed.DiscoveryFilter;
import unnamed.HttpConnection;
import unnamed.MediaControl;
import unnamed.MediaInfo;
import unnamed.MediaPlayer;
import unnamed.ResponseHelper;
import unnamed.ResponseListener;
import unnamed.ServiceDescription;
import unnamed.ServiceError;

public class AirPlayService extends DeviceService implements MediaPlayer, MediaControl {
    public static final String ID = "AirPlay";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile boolean authorized;

    public AirPlayService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "_airplay._tcp.local.");
    }

    @Override public String getServiceName() { return ID; }
    @Override public int getPriority() { return 0; }

    /** Whether the Apple TV accepted this phone: its /server-info answered 200 (no pairing is done here). */
    public boolean isAuthorized() { return authorized; }

    @Override public boolean isPreferredService() { return isAuthorized(); }
    @Override public boolean isReady() { return connected; }
    @Override public boolean isConnected() { return connected; }

    @Override protected void updateCapabilitiesList() {
        capabilityList.addAll(Arrays.asList("MediaPlayer.Play.Video", "MediaPlayer.Close", "MediaControl.Play", "MediaControl.Pause",
                "MediaControl.Stop", "MediaControl.Seek", "MediaControl.Position", "MediaControl.Duration", "MediaControl.PlayState"));
    }

    /** Player and control; VolumeControl is not supported. */
    @Override public Capability.Priority getCapabilitySupport(Class<? extends Capability> capabilityType) {
        return capabilityType.isInstance(this) ? Capability.Priority.NORMAL : Capability.Priority.NOT_SUPPORTED;
    }

    @Override public void connect() {
        EXECUTOR.execute(() -> {
            try {
                request(HttpConnection.HttpMethod.GET, "/server-info", null);
                connected = authorized = true;
                reportConnected(true);
            } catch (ServiceError e) {
                connected = authorized = false;
                reportFailure(e);
            }
        });
    }

    @Override public void onDisconnectInternal(boolean willFallback) {
        connected = false;
    }

    // MediaPlayer

    @Override public boolean isPlayMediaSupported() { return true; }

    @Override public void playMedia(MediaInfo media, boolean loop, MediaLoadListener listener) {
        playMedia(media, 0, 0, loop, listener);
    }

    /** Posts the URL, with the start position as a fraction of the duration when that is known. */
    @Override public void playMedia(MediaInfo media, long position, long duration, boolean loop, MediaLoadListener listener) {
        String body = "Content-Location: " + media.getUrl() + "\n"
                + (duration > 0 ? String.format(Locale.US, "Start-Position: %.6f\n", (double) position / duration) : "");
        DialLaunchResult launch = new DialLaunchResult();
        launch.setService(this);
        launch.setType(DialLaunchResult.Type.Media);
        post("/play", body, listener, new LaunchSession(launch, this));
    }

    @Override public void stopMedia(ResponseListener<Object> listener) { stop(listener); }

    // MediaControl

    @Override public void play(ResponseListener<Object> listener) { post("/rate?value=1.000000", null, listener, null); }
    @Override public void pause(ResponseListener<Object> listener) { post("/rate?value=0.000000", null, listener, null); }
    @Override public void stop(ResponseListener<Object> listener) { post("/stop", null, listener, null); }

    @Override public void seek(long position, ResponseListener<Object> listener) {
        post(String.format(Locale.US, "/scrub?position=%.3f", position / 1000.0), null, listener, null);
    }

    @Override public boolean isSeekSupported() { return true; }
    @Override public boolean isPositionSupported() { return true; }
    @Override public boolean isDurationSupported() { return true; }
    @Override public boolean isPlayStateSupported() { return true; }

    @Override public void getPosition(PositionListener listener) { scrub("position", listener); }
    @Override public void getDuration(DurationListener listener) { scrub("duration", listener); }

    /** From /playback-info: nothing ready to play is Idle, else the rate tells playing from paused. */
    @Override public void getPlayState(PlayStateListener listener) {
        EXECUTOR.execute(() -> {
            try {
                String info = request(HttpConnection.HttpMethod.GET, "/playback-info", null);
                Matcher rate = Pattern.compile("<key>rate</key>\\s*<real>([^<]*)</real>").matcher(info);
                if (!info.matches("(?s).*<key>readyToPlay</key>\\s*<true/>.*")) ResponseHelper.success(listener, PlayState.Idle);
                else ResponseHelper.success(listener, rate.find() && Double.parseDouble(rate.group(1)) > 0 ? PlayState.Playing : PlayState.Paused);
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            } catch (NumberFormatException e) {
                ResponseHelper.error(listener, new ServiceError(0, "Bad rate"));
            }
        });
    }

    // HTTP

    /** Posts the body (if any) and answers the listener with the result. */
    private void post(String path, String body, ResponseListener<?> listener, Object result) {
        EXECUTOR.execute(() -> {
            try {
                request(HttpConnection.HttpMethod.POST, path, body);
                ResponseHelper.success(listener, result);
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            }
        });
    }

    /** A field ("duration: 60.0\nposition: 20.0") of /scrub's answer, in milliseconds. */
    private void scrub(String field, ResponseListener<Long> listener) {
        EXECUTOR.execute(() -> {
            try {
                Matcher m = Pattern.compile(field + ":\\s*(\\d+(?:\\.\\d+)?)").matcher(request(HttpConnection.HttpMethod.GET, "/scrub", null));
                if (m.find()) ResponseHelper.success(listener, Math.round(Double.parseDouble(m.group(1)) * 1000));
                else ResponseHelper.error(listener, new ServiceError(0, "No " + field));
            } catch (ServiceError e) {
                ResponseHelper.error(listener, e);
            }
        });
    }

    /** The answer's body; a status other than 200 is a ServiceError with that code. */
    private String request(HttpConnection.HttpMethod method, String path, String body) throws ServiceError {
        ServiceDescription sd = getServiceDescription();
        try {
            HttpConnection connection = HttpConnection.create(URI.create("http://" + sd.getIpAddress() + ":" + sd.getPort() + path));
            connection.setMethod(method);
            if (body != null) {
                connection.setHeader("Content-Type", "text/parameters");
                connection.setPayload(body);
            }
            connection.execute();
            if (connection.getResponseCode() != 200) throw ServiceError.fromCode(connection.getResponseCode());
            return connection.getResponseBody();
        } catch (IOException e) {
            throw new ServiceError(0, path + ": " + e.getMessage());
        }
    }
}
