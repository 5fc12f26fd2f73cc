/*
 * A started, non-bindable service. onStartCommand marks the service as running through
 * MediaNotificationHelper, posts the foreground notification and registers the playback receiver
 * with MediaControlHelper. It returns START_STICKY, which lets the system recreate the service
 * after killing it. onDestroy undoes these steps: it marks the service as stopped, leaves the
 * foreground while removing the notification, and unregisters the receiver.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import unnamed.AppUtils;
import unnamed.Diagnostics;

public class MediaNotificationService extends Service {

    private static final String TAG = MediaNotificationService.class.getName();

    public MediaNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppUtils.log("oncreate service");
    }

    @Override
    public void onDestroy() {
        AppUtils.log("onDestroy service");
        MediaNotificationHelper.postServiceRunning(false);
        Log.i(TAG,"onDestroy media service.");
        stopSelf();
        stopForeground(true);
        MediaControlHelper.Companion.getInstance().unregisterPlaybackReceiver(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, so each repeated start posts the running state and
        // registers the receiver again.
        MediaNotificationHelper.postServiceRunning(true);
        AppUtils.log("onStartCommand media service " + Diagnostics.describe());
        MediaNotificationHelper.startForegroundNotification(this);
        AppUtils.log("onStartCommand started foreground " + Diagnostics.describe());

        MediaControlHelper.Companion.getInstance().registerPlaybackReceiver(this);
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
