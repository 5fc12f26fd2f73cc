/*
 * The battery-saving (doze) warning shown from the player screen and the mini controller.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.air.caster.R;

public class DialogHelper {
    /** Offers the battery settings, or not to warn again; the listener is told when it closes. */
    public static void showDozeWarningDialog(Activity activity, boolean fromPlayer, DialogInterface.OnDismissListener listener) {
        AppUtils.logEvent("doze_warning", fromPlayer ? "player" : "mini", null);
        AlertHelper.showDialog(new AlertDialog.Builder(activity).setTitle(R.string.A).setMessage(R.string.doze_message)
                .setPositiveButton(R.string.battery_settings, (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                .setNegativeButton(R.string.do_not_warn, (dialog, which) -> DozeSettings.setDozeWarningIgnored(activity, true))
                .setOnDismissListener(listener).create(), activity);
    }
}
