/* Stand-in for the Cast framework's options: the receiver app and session settings. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private final Builder b;

    CastOptions(Builder builder) { this.b = builder; }

    public String getReceiverApplicationId() { return b.receiverApplicationId; }
    public boolean getResumeSavedSession() { return b.resumeSavedSession; }
    public LaunchOptions getLaunchOptions() { return b.launchOptions; }
    public boolean getEnableReconnectionService() { return b.enableReconnectionService; }
    public CastMediaOptions getCastMediaOptions() { return b.castMediaOptions; }

    public static class Builder {
        private String receiverApplicationId;
        /**
         * Unset flags stay false here, unlike the Cast framework's builder, which starts
         * resumeSavedSession and enableReconnectionService at true.
         */
        private boolean resumeSavedSession;
        private LaunchOptions launchOptions;
        private boolean enableReconnectionService;
        private CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String id) { receiverApplicationId = id; return this; }
        public Builder setResumeSavedSession(boolean resume) { resumeSavedSession = resume; return this; }
        public Builder setLaunchOptions(LaunchOptions options) { launchOptions = options; return this; }
        public Builder setEnableReconnectionService(boolean enable) { enableReconnectionService = enable; return this; }
        public Builder setCastMediaOptions(CastMediaOptions options) { castMediaOptions = options; return this; }
        public CastOptions build() { return new CastOptions(this); }
    }
}
