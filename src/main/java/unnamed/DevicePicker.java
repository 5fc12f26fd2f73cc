/*
 * The device picker: a list of the devices discovery has found, kept current while it shows.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.air.caster.R;

import java.util.ArrayList;
import java.util.List;

public class DevicePicker {
    public interface Listener {
        void onDeviceSelected(ConnectableDevice device);
    }

    /**
     * The devices list and the adapter are filled in the same order by refresh, so the row index
     * `which` that the dialog reports picks the same device in devices.
     */
    public static Dialog show(AppCompatActivity activity, final DialogInterface.OnDismissListener dismissListener, final Listener listener) {
        final List<ConnectableDevice> devices = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        final DiscoveryManager manager = DiscoveryManager.getInstance();
        final DiscoveryListener discoveryListener = new DiscoveryListener() {
            // Every discovery event rebuilds the whole list from manager.getAllDevices(), so the
            // event's own device argument is never used.
            @Override public void onDeviceAdded(DiscoveryManager m, ConnectableDevice device) { refresh(); }
            @Override public void onDeviceUpdated(DiscoveryManager m, ConnectableDevice device) { refresh(); }
            @Override public void onDeviceRemoved(DiscoveryManager m, ConnectableDevice device) { refresh(); }

            private void refresh() {
                devices.clear();
                devices.addAll(manager.getAllDevices().values());
                adapter.clear();
                for (ConnectableDevice device : devices) adapter.add(device.getFriendlyName());
                adapter.notifyDataSetChanged();
            }
        };
        // This fills the list before the listener is registered, so devices found earlier show at
        // once. Passing null works because refresh ignores its arguments.
        discoveryListener.onDeviceAdded(manager, null);
        manager.addListener(discoveryListener);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.choose_device)
                .setAdapter(adapter, (d, which) -> listener.onDeviceSelected(devices.get(which))).create();
        dialog.setOnDismissListener(d -> {
            // Removing the discovery listener on dismiss stops refreshes of a closed dialog's
            // adapter. The caller's own dismiss listener runs afterwards and may be null.
            manager.removeListener(discoveryListener);
            if (dismissListener != null) dismissListener.onDismiss(d);
        });
        AlertHelper.showDialog(dialog, activity);
        return dialog;
    }
}
