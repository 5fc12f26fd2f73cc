/*
 * The app's Application: registers itself with the app's static helpers and starts what the app
 * needs from the start (night mode, the ad-block list, the browser store).
 */
package com.garvelin.cast.webvideo;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;

import unnamed.AppDao;
import unnamed.AppDatabase;
import unnamed.AppUtils;
import unnamed.BlockListLoader;
import unnamed.BrowserDatabase;
import unnamed.SubtitleFetcher;

public class WebVideoCasterApplication extends Application {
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
}
