/*
 * Starts playing media on the connected device, stopping the current media first unless the
 * manager says that is not needed. The subtitle is handed to the host before any device check, so
 * it is set even when nothing is sent. When a stop is sent, StopCallback carries this task's
 * arguments and later calls playVideo.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.util.Log;

import unnamed.MediaControl;
import unnamed.MediaInfo;

class PlayVideoTask implements Runnable {

    final CastSessionManager manager;
    final MediaInfo mediaInfo;
    final long startTime;
    final long endTime;
    final int mode;

    PlayVideoTask(CastSessionManager controller, MediaInfo mediaInfo, long startTime, long endTime, int mode) {
        this.manager = controller;
        this.mediaInfo = mediaInfo;
        this.startTime = startTime;
        this.endTime = endTime;
        this.mode = mode;
    }

    @Override
    public void run() {
        Log.i(CastSessionManager.TAG, "Going to play video from " + mediaInfo.getUrl());
        manager.host.setSubtitle(mediaInfo.getSubtitle());
        if (manager.isConnected()) {
            MediaControl mc = manager.getMediaControl();
            // Playback starts right away when there is no MediaControl or the device can play
            // without stopping. When not connected, nothing plays.
            if (mc != null && !manager.canPlayWithoutStopping()) {
                mc.stop(new StopCallback(this));
            } else {
                manager.playVideo(mediaInfo, startTime, endTime, mode);
            }
        }
    }
}
