/*
 * Stand-in for the Cast framework's remote media client of a cast session: each command is a media
 * message ({"type": LOAD, PLAY, PAUSE, STOP, SEEK, SET_VOLUME or GET_STATUS, ...}, times in
 * seconds) posted as JSON to the session's receiver app (the session id is its address); the
 * receiver answers with its media status, which is kept for the position, duration, state and
 * volume questions.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaClient {
    public interface MediaChannelResult extends Result { }

    private final Session session;
    private volatile MediaStatus mediaStatus;
    private volatile long statusTime;

    public RemoteMediaClient(Session session) { this.session = session; }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        return send("LOAD", "media", mediaInfo.toJson(), "autoplay", autoplay, "currentTime", playPosition / 1000.0);
    }

    public PendingResult<MediaChannelResult> play() { return send("PLAY"); }
    public PendingResult<MediaChannelResult> pause() { return send("PAUSE"); }
    public PendingResult<MediaChannelResult> stop() { return send("STOP"); }
    public PendingResult<MediaChannelResult> seek(long position) { return send("SEEK", "currentTime", position / 1000.0); }
    public PendingResult<MediaChannelResult> requestStatus() { return send("GET_STATUS"); }

    public PendingResult<MediaChannelResult> setStreamVolume(double volume) {
        return send("SET_VOLUME", "volume", new JSONObject(java.util.Map.of("level", volume)));
    }

    public MediaStatus getMediaStatus() { return mediaStatus; }
    public boolean isPlaying() { return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING; }
    public boolean isPaused() { return mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED; }

    /** The last reported position, moved on by the time since while playing (ms). */
    public long getApproximateStreamPosition() {
        if (mediaStatus == null) return 0;
        return mediaStatus.getStreamPosition() + (isPlaying() ? System.currentTimeMillis() - statusTime : 0);
    }

    public long getStreamDuration() {
        MediaInfo media = mediaStatus == null ? null : mediaStatus.getMediaInfo();
        return media == null ? 0 : media.getStreamDuration();
    }

    /** Posts the message; the receiver's status answer is kept, any failure is the result's status. */
    private PendingResult<MediaChannelResult> send(String type, Object... fields) {
        return new PendingResult<>(() -> {
            Status status;
            try {
                JSONObject message = new JSONObject().put("type", type);
                for (int i = 0; i < fields.length; i += 2) message.put((String) fields[i], fields[i + 1]);
                HttpURLConnection c = (HttpURLConnection) new URL(session.getSessionId()).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(message.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                if (code == 200) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        in.transferTo(body);
                    }
                    mediaStatus = new MediaStatus(new JSONObject(body.toString("UTF-8")));
                    statusTime = System.currentTimeMillis();
                }
                status = new Status(code == 200 ? 0 : code, type + ": " + code);
            } catch (IOException | JSONException | RuntimeException e) {
                status = new Status(7, type + ": " + e); // network error
            }
            final Status result = status;
            return (MediaChannelResult) () -> result;
        });
    }
}
