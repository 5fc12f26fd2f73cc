/* Stand-in for the Cast framework's media status: the receiver's last report of its player. */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final JSONObject json;

    /** From a MEDIA_STATUS message's status entry. */
    public MediaStatus(JSONObject json) { this.json = json; }

    public int getPlayerState() {
        switch (json.optString("playerState")) {
            case "PLAYING": return PLAYER_STATE_PLAYING;
            case "PAUSED": return PLAYER_STATE_PAUSED;
            case "BUFFERING": return PLAYER_STATE_BUFFERING;
            default: return PLAYER_STATE_IDLE;
        }
    }

    /** In milliseconds, as reported. */
    public long getStreamPosition() { return Math.round(json.optDouble("currentTime", 0) * 1000); }

    /** The loaded media (its duration as reported), or null. */
    public MediaInfo getMediaInfo() {
        JSONObject media = json.optJSONObject("media");
        return media == null ? null : new MediaInfo.Builder(media.optString("contentId")).setContentType(media.optString("contentType"))
                .setStreamDuration(Math.round(media.optDouble("duration", 0) * 1000)).build();
    }

    public double getStreamVolume() {
        JSONObject volume = json.optJSONObject("volume");
        return volume == null ? 1 : volume.optDouble("level", 1);
    }
}
