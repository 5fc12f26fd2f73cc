/*
 * Watches, while registered, for the device entering idle (doze) mode and for Wi-Fi disconnects,
 * and records each case through AppUtils events, logs and exception reports. register stores the
 * dozeActive flag and attaches an IdleBroadcastReceiver for the idle-mode-changed broadcast plus a
 * NetworkChangeReceiver through CookieUtils, each at most once. unregister detaches both and runs
 * one last idle check. All state is static, so one pair of receivers serves the whole process.
 * logIdleState is the common sink for both receivers and unregister: when the device is idle, the
 * app is in the background and dozeActive is set, it stores pref_doze_while_playing as true.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.ApplicationInformationInterface;
import unnamed.CookieUtils;
import unnamed.DozeSettings;
import unnamed.MediaControl;

public class DozeModeMonitor {
    private static final String TAG = "c";
    private static @Nullable
    IdleBroadcastReceiver idleReceiver = null;
    private static @Nullable
    NetworkChangeReceiver networkListener = null;
    /**
     * Set by each register call and read by logIdleState to decide whether to persist the doze
     * preference.
     */
    private static boolean dozeActive = false;

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected static void logIdleState(String from) {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

        Log.i(TAG, from);

        // isDeviceIdleMode needs API 23, which is why this method and its callers carry
        // RequiresApi.
        boolean isIdle = powerManager.isDeviceIdleMode();

        boolean appInForeground = AppConfig.isAppInForeground(getContext());
        // lastStatus may be null, and every use below maps null to null or to "null status" before
        // calling toString.
        MediaControl.PlayState lastStatus = CastSessionManager.getInstance(null).getLastPlayStatus();

        if (isIdle) {
            AppUtils.logEvent("entered_idle_mode", from, lastStatus == null ? null : lastStatus.toString());
        }

        // Only the idle-and-background case reports an exception. Any other case logs
        // no_idle_or_ignore, labelled for example "ni-true-true" when the device is idle but the
        // app is in the foreground.
        if (isIdle && !appInForeground) {
            AppUtils.log("Last state " + lastStatus);
            AppUtils.log("Could be affected by doze:" + dozeActive);
            AppUtils.reportException(new Exception("Went into doze mode while casting " + isIdle));
            // When dozeActive was set by register, the preference is persisted as true. Otherwise
            // only an event carrying the cast app name and the last state is logged, such as
            // "np-<name>-null status" when no status was recorded.
            if (dozeActive) {
                DozeSettings.putBoolean(getContext(), "pref_doze_while_playing", true);
                AppUtils.logEvent("idle_mode_ev", "notification_set", null);
            } else {
                String state = lastStatus == null ? "null status" : lastStatus.toString();
                AppUtils.logEvent("idle_mode_ev", "notification_not_set", "np-" + getCastApp().getAppName() +"-" + state);
            }
        } else {
            AppUtils.logEvent("idle_mode_ev", "no_idle_or_ignore", "ni-" + isIdle + "-" + appInForeground);
        }
    }

    private static Context getContext() {
        return AppUtils.getApplication().getContext();
    }

    private static ApplicationInformationInterface getCastApp() {
        return AppUtils.getApplication();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    protected static void register(boolean activeDozeMode) {
        // Stored before the try, so the flag is refreshed even when receivers already exist or
        // registration throws.
        dozeActive = activeDozeMode;
        try {
            // The null checks attach at most one receiver of each kind, so a repeated register
            // call only updates dozeActive.
            if (idleReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
                idleReceiver = new IdleBroadcastReceiver();
                getContext().registerReceiver(idleReceiver, filter);
            }
            if(networkListener == null) {
                networkListener = new NetworkChangeReceiver();
                CookieUtils.addListener(networkListener);
            }
        } catch (Throwable t) {
            // Failures are reported and logged rather than thrown to the caller.
            AppUtils.reportException(t);
            Log.w(TAG, t);
        }

    }

    public static void unregister() {
        // The final idle check runs only when an idle receiver was registered. The version check
        // is needed because logIdleState requires API 23.
        if (idleReceiver != null) {
            getContext().unregisterReceiver(idleReceiver);
            // Cleared so that a later register attaches a fresh receiver.
            idleReceiver = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logIdleState("Checking idle on video ended");
            }
        }
        if(networkListener != null) {
            CookieUtils.removeListener(networkListener);
            networkListener = null;
        }
    }

    private static class NetworkChangeReceiver implements CookieUtils.Listener {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onNetworkChanged(Intent intent) {
            AppUtils.logEvent("broadcast", "idle-networkchange", null);
            // Only Wi-Fi network-state intents are examined, and only the DISCONNECTED state leads
            // to an idle check; other states fall through the switch.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                final NetworkInfo.State state = info.getState();
                switch (state) {
                    case DISCONNECTED:
                        Log.w(TAG, "Network disconnected");
                        logIdleState("Idle broadcast because of wifi disconnect");
                        break;
                }
            }
        }
    }

    private static class IdleBroadcastReceiver extends BroadcastReceiver {
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logEvent("broadcast", "idle", null);
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // The message records the idle flag at receipt along with the intent, and logIdleState
            // then queries idle mode again.
            logIdleState("Idle broadcast " + powerManager.isDeviceIdleMode() + " with intent " + intent);
        }
    }
}
