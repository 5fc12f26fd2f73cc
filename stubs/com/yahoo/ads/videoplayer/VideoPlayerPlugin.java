// Stand-in for the Yahoo Mobile SDK video player plugin (not served).
package com.yahoo.ads.videoplayer;

import android.app.Application;

import com.yahoo.ads.Plugin;

public final class VideoPlayerPlugin extends Plugin {
    public VideoPlayerPlugin(final Application application) {
        super(application, "com.yahoo.ads.videoplayer", "Video Player");
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }
}
