/*
 * The app's Application: registers itself with the app's static helpers and starts what the app
 * needs from the start (night mode, the ad-block list, the browser store).
 */
package com.garvelin.cast.webvideo;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;

import com.garvelin.connectsdk.db.CSDKDB;

import unnamed.AppUtils;
import unnamed.BlockListLoader;
import unnamed.BrowserDatabase;
import unnamed.DiscoveryManager;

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
        deviceDatabase = Room.databaseBuilder(this, CSDKDB.class, "csdkdb").addMigrations(CSDKDB.MIGRATION_1_2).build();
        DiscoveryManager.init(this);
        DiscoveryManager.getInstance().addListener(deviceDatabase.discoveredServiceDao().saver(deviceDatabase.getQueryExecutor()));
        DiscoveryManager.getInstance().start();
    }

    private CSDKDB deviceDatabase;

    public CSDKDB getDeviceDatabase() {
        return deviceDatabase;
    }
}
