/* Stand-in for the Cast framework's media options (only whether the media notification is on). */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private final Object notificationOptions;

    CastMediaOptions(Object notificationOptions) { this.notificationOptions = notificationOptions; }

    public Object getNotificationOptions() { return notificationOptions; }

    public static class Builder {
        private Object notificationOptions = new Object();

        /** Null turns the media notification off. */
        public Builder setNotificationOptions(Object notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() { return new CastMediaOptions(notificationOptions); }
    }
}
