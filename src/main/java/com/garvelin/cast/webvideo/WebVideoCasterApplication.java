/*
 * The app's Application: keeps the one instance for the app's static helpers and applies the
 * stored night mode at start.
 */
package com.garvelin.cast.webvideo;

import android.app.Application;

public class WebVideoCasterApplication extends Application {
    private static WebVideoCasterApplication instance;

    public static WebVideoCasterApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NightMode.NightModeHelper.applyNightMode();
    }
}
