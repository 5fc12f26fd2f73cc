/*
 * The app's Application: registers itself with the app's static helpers and starts what the app
 * needs from the start (night mode, the ad-block list, the browser store).
 */
package com.garvelin.cast.webvideo;

import android.app.Application;
import android.content.Context;

import unnamed.AdvertisingIdProvider;
import unnamed.AppUtils;
import unnamed.BlockListLoader;
import unnamed.BrowserDatabase;

public class WebVideoCasterApplication extends Application {

    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.setApplication(this);
        NightMode.NightModeHelper.applyNightMode();
        BrowserDatabase.init(this);
        BlockListLoader.loadBlockList();
        AppUtils.prefs().startSession();
    }

    public AdvertisingIdProvider getAdvertisingIdProvider() {
        return new AdvertisingIdProvider();
    }
}
