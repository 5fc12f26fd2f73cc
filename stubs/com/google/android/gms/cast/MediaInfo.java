/* Stand-in for the Cast framework's description of a media to load: its address, type and length. */
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final Builder b;

    MediaInfo(Builder builder) { this.b = builder; }

    public String getContentId() { return b.contentId; }
    public String getContentType() { return b.contentType; }
    public long getStreamDuration() { return b.streamDuration; }

    /** As the load message carries it (duration in seconds). */
    public JSONObject toJson() {
        try {
            // Any stream type other than STREAM_TYPE_BUFFERED is written as "LIVE", whereas the
            // Cast framework writes "NONE" for STREAM_TYPE_NONE (0).
            return new JSONObject().put("contentId", b.contentId).put("contentType", b.contentType)
                    .put("streamType", b.streamType == STREAM_TYPE_BUFFERED ? "BUFFERED" : "LIVE").put("duration", b.streamDuration / 1000.0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private final String contentId;
        private String contentType;
        private int streamType = STREAM_TYPE_BUFFERED;
        private long streamDuration;

        public Builder(String contentId) { this.contentId = contentId; }

        public Builder setContentType(String contentType) { this.contentType = contentType; return this; }
        public Builder setStreamType(int streamType) { this.streamType = streamType; return this; }
        /** In milliseconds. */
        public Builder setStreamDuration(long duration) { this.streamDuration = duration; return this; }
        public MediaInfo build() { return new MediaInfo(this); }
    }
}
