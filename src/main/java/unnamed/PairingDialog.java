/*
 * The dialogs a device's pairing asks for: a PIN shown on the TV, or a prompt to accept on the TV.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;

import com.connectsdk.service.DeviceService;

public class PairingDialog {
    private final Activity activity;
    private final ConnectableDevice device;

    public PairingDialog(Activity activity, ConnectableDevice device) {
        this.activity = activity;
        this.device = device;
    }

    /** Asks for the PIN the TV shows and sends it to the services waiting for it. */
    public Dialog createPinCodeDialog(int message) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(activity).setTitle(device.getFriendlyName()).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String code = input.getText().toString().trim();
                    for (DeviceService service : device.getServices()) {
                        if (service.getPairingType() == DeviceService.PairingType.PIN_CODE) service.sendPairingKey(code);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> device.disconnect(false)).create();
    }

    /** Tells the user to accept the connection on the TV. */
    public Dialog createFirstScreenDialog(int title, int message) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> device.disconnect(false)).create();
    }
}
