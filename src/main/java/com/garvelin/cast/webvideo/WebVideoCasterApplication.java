/*
 * The app's Application: registers itself with the app's static helpers and starts what the app
 * needs from the start (night mode, the browser store, the ad-block list, device discovery).
 */
package com.garvelin.cast.webvideo;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;
import androidx.work.Configuration;

import com.garvelin.connectsdk.db.CSDKDB;

import unnamed.AppDao;
import unnamed.AppDatabase;
import unnamed.AdvertisingIdProvider;
import unnamed.AppUtils;
import unnamed.BlockListLoader;
import unnamed.BrowserDatabase;
import unnamed.DiscoveryManager;
import unnamed.HttpServerHelper;
import unnamed.SubtitleFetcher;

public class WebVideoCasterApplication extends Application implements Configuration.Provider {
    private AppDao appDao;

    /** The app's Room store, opened on first use. */
    public static AppDao appDao() {
        WebVideoCasterApplication app = AppUtils.getApplication();
        synchronized (app) {
            if (app.appDao == null) {
                app.appDao = Room.databaseBuilder(app, AppDatabase.class, "app.db").build().appDao();
            }
            return app.appDao;
        }
    }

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
        AppUtils.prefs().startSession();
        HttpServerHelper.createHttpServer();
    }

    private CSDKDB deviceDatabase;

    public CSDKDB getDeviceDatabase() {
        return deviceDatabase;
    }

    /** The local address of the subtitle last fetched for the device, or null. */
    public String getSubtitleUrl() {
        return SubtitleFetcher.lastUrl;
    }

    /** A path on the local server as a full address. */
    public String toAbsoluteUrl(String path) {
        return "http://127.0.0.1:" + AppUtils.getPort() + path;
    }

    /** A full address on the local server as its path (with the query), for a request dispatcher. */
    public String toLocalPath(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        return uri.getEncodedQuery() == null ? uri.getEncodedPath() : uri.getEncodedPath() + "?" + uri.getEncodedQuery();
    }

    public AdvertisingIdProvider getAdvertisingIdProvider() {
        return new AdvertisingIdProvider();
    }

    /** WorkManager (the downloads) starts on first use with this configuration. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** Completes a download's request headers: the browser's User-Agent when they have none. */
    public static void prepareHeaders(java.util.Map<String, String> headers) {
        if (headers != null && !headers.containsKey("User-Agent")) {
            headers.put("User-Agent", AppUtils.getDefaultUserAgent());
        }
    }

    private unnamed.WebVideo playingVideo;

    /**
     * Plays the video on the connected device. The cast session is not in the build yet, so the
     * video is handed on only this far: it becomes the playing video.
     */
    public void playVideo(unnamed.WebVideo video) {
        playingVideo = video;
        AppUtils.log("Playing " + video.getTitle() + " " + video);
    }

    public unnamed.WebVideo getPlayingVideo() {
        return playingVideo;
    }

    /** Whether remote media goes to the Roku through the local proxy (preference "use_proxy", on by default). */
    public boolean getUseProxy() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_proxy", true);
    }

    /** The signed-in account's name; none without sign-in. */
    public String getAccountName() {
        return null;
    }

    /** Makes a local image reachable by the TV: its address on the local server. */
    public String uploadImage(String path) {
        return unnamed.ServerInfo.localUrl() + "file" + path;
    }

    /** The video.js version the receiver page uses ("5" or "6"): the remote setting "vjs_version". */
    public String getVjsVersion() {
        unnamed.RemoteConfig config = unnamed.RemoteConfig.getInstance();
        return config == null ? null : config.getString("vjs_version");
    }
}
