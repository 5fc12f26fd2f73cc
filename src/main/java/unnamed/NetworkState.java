/*
 * The TV-app prompt: whether to offer the receiver app of a TV each time, always use it or never,
 * and the launch of that app once its receiver device is chosen.
 */
package unnamed;

import android.app.Activity;

import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;

public class NetworkState {
    public enum PromptMode { PROMPT, ALWAYS, NEVER }

    /** The receiver device whose app launch was asked for, until reset. */
    private static ConnectableDevice launched;

    /**
     * Records the launch of the TV app on the receiver device; the session connects the device and
     * the app, once started, reaches the phone's server.
     */
    public static void launchTvApp(Activity activity, ConnectableDevice device, boolean skipChooseSkipHosts,
                                   CastSessionManager.ConnectCallback callback, boolean promptForDeviceDisconnect) {
        launched = device;
        AppUtils.logEvent("tvAppLaunch", device.getFriendlyName(), String.valueOf(skipChooseSkipHosts));
    }

    public static ConnectableDevice getLaunched() {
        return launched;
    }

    public static void reset() {
        launched = null;
    }
}
