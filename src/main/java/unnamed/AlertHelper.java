/*
 * Shows message and choice dialogs on live activities.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

public class AlertHelper {
    private static final String TAG = "AlertHelper";

    /** A message with an OK button; the listener, if any, is told of the click. */
    public static Dialog showMessage(Activity activity, String title, CharSequence message, DialogInterface.OnClickListener listener) {
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).create();
        showDialog(dialog, activity);
        return dialog;
    }

    /** Shows the dialog if the activity is alive; false when it could not be shown. */
    public static boolean showDialog(Dialog dialog, Activity activity) {
        if (!ActivityUtils.isActivityValid(activity)) {
            return false;
        }
        try {
            dialog.show();
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, e);
            return false;
        }
    }
}
