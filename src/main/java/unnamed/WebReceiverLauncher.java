/*
 * The web receiver is a page the TV's browser opens from the phone's server: on connect the user is
 * told its address, once until reset.
 */
package unnamed;

import android.app.Activity;

import com.air.caster.R;

public class WebReceiverLauncher {
    private static boolean shown;

    public static void launch(Activity activity) {
        if (shown || activity == null) {
            return;
        }
        shown = AlertHelper.showMessage(activity, activity.getString(R.string.web_receiver_title),
                activity.getString(R.string.web_receiver_message, ServerInfo.localUrl() + "web-receiver"), null).isShowing();
    }

    public static void reset() {
        shown = false;
    }
}
