/*
 * Shows an alert dialog with four radio buttons for ad modes 0 to 3, preselected from the
 * listener's current mode. One shared checked-change handler keeps a single button checked, and
 * tapping a label checks its button. Confirm passes the checked mode's number to the listener,
 * while cancel only dismisses the dialog.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.appcompat.widget.AppCompatRadioButton
import com.air.caster.R

class VideoAdModeDialog {
    /**
     * Supplies the mode to preselect and receives the confirmed one; both use the numbers 0 to 3
     * that match the four buttons.
     */
    interface ModeListener {
        fun onModeSelected(mode: Int)

        fun getMode(): Int
    }

    fun show(
        context: Context,
        listener: ModeListener,
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.video_ad_mode, null)
        // These casts throw if the layout's views are not radio buttons, and the !! below throws
        // if a label id is missing.
        val noMode = view.findViewById<View>(R.id.video_ad_mode_no_mode) as AppCompatRadioButton
        val mode1 = view.findViewById<View>(R.id.video_ad_mode_mode_1) as AppCompatRadioButton
        val mode2 = view.findViewById<View>(R.id.video_ad_mode_mode_2) as AppCompatRadioButton
        val mode3 = view.findViewById<View>(R.id.video_ad_mode_mode_3) as AppCompatRadioButton
        val noModeText = view.findViewById<View>(R.id.video_ad_mode_no_mode_text)!!
        val mode1Text = view.findViewById<View>(R.id.video_ad_mode_1_text)!!
        val mode2Text = view.findViewById<View>(R.id.video_ad_mode_2_text)!!
        val mode3Text = view.findViewById<View>(R.id.video_ad_mode_3_text)!!
        val dialog =
            AlertDialogBuilder(context)
                .setTitle(R.string.video_ad_mode_dialog_title)
                .setPositiveButton(R.string.confirm_dialog_button) { dialogInterface, _ ->
                    onConfirmClick(noMode, listener, mode1, mode2, mode3, dialogInterface)
                }
                .setNegativeButton(R.string.cancel_dialog_button) { dialogInterface, _ ->
                    onCancelClick(dialogInterface)
                }
        dialog.setView(view)
        // context must be an Activity or the cast throws. The dialog is shown only when that
        // activity passes the validity check, but the buttons are set up either way.
        if (ActivityUtils.isActivityValid(
                context as Activity,
            )
        ) {
            dialog.show()
        }
        // All four buttons are cleared first, so a mode outside 0..3 leaves none checked;
        // confirming then reports an exception instead of calling the listener.
        noMode.isChecked = false
        mode1.isChecked = false
        mode2.isChecked = false
        mode3.isChecked = false
        when (listener.getMode()) {
            0 -> noMode.isChecked = true
            1 -> mode1.isChecked = true
            2 -> mode2.isChecked = true
            3 -> mode3.isChecked = true
        }
        // Attached after the preselection, so setting the initial state does not run the exclusion
        // handler.
        val onCheckedChangeListener =
            CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                onModeCheckedChanged(noMode, mode1, mode2, mode3, buttonView, isChecked)
            }
        noMode.setOnCheckedChangeListener(onCheckedChangeListener)
        mode1.setOnCheckedChangeListener(onCheckedChangeListener)
        mode2.setOnCheckedChangeListener(onCheckedChangeListener)
        mode3.setOnCheckedChangeListener(onCheckedChangeListener)
        // Each label click checks its button, which fires the shared handler and clears the other
        // three.
        mode1Text.setOnClickListener { onMode1TextClick(mode1, it) }
        mode2Text.setOnClickListener { onMode2TextClick(mode2, it) }
        noModeText.setOnClickListener { onNoModeTextClick(noMode, it) }
        mode3Text.setOnClickListener { onMode3TextClick(mode3, it) }
    }

    private fun onConfirmClick(
        noMode: AppCompatRadioButton,
        listener: ModeListener,
        mode1: AppCompatRadioButton,
        mode2: AppCompatRadioButton,
        mode3: AppCompatRadioButton,
        di: DialogInterface,
    ) {
        // Buttons are tested in order, and the first checked one decides the mode sent to the
        // listener.
        di.dismiss()
        if (noMode.isChecked) {
            listener.onModeSelected(0)
        } else if (mode1.isChecked) {
            listener.onModeSelected(1)
        } else if (mode2.isChecked) {
            listener.onModeSelected(2)
        } else if (mode3.isChecked) {
            listener.onModeSelected(3)
        } else {
            AppUtils.reportException(Exception("No mode was selected"))
        }
    }

    private fun onCancelClick(di: DialogInterface) {
        di.dismiss()
    }

    // Keeps the four radio buttons mutually exclusive.
    private fun onModeCheckedChanged(
        noMode: AppCompatRadioButton,
        mode1: AppCompatRadioButton,
        mode2: AppCompatRadioButton,
        mode3: AppCompatRadioButton,
        buttonView: CompoundButton,
        isChecked: Boolean,
    ) {
        // Only checking events act. The unchecks they trigger on the other buttons call back here
        // with isChecked false and return at once, so the handler never loops.
        if (isChecked) {
            if (buttonView == noMode) {
                mode1.isChecked = false
                mode2.isChecked = false
                mode3.isChecked = false
            } else if (buttonView == mode1) {
                mode2.isChecked = false
                noMode.isChecked = false
                mode3.isChecked = false
            } else if (buttonView == mode2) {
                mode1.isChecked = false
                noMode.isChecked = false
                mode3.isChecked = false
            } else if (buttonView == mode3) {
                mode1.isChecked = false
                mode2.isChecked = false
                noMode.isChecked = false
            }
        }
    }

    /**
     * Only checks the button; onModeCheckedChanged unchecks the rest.
     */
    private fun onMode1TextClick(
        mode1: AppCompatRadioButton,
        view: View,
    ) {
        mode1.isChecked = true
    }

    private fun onMode2TextClick(
        mode2: AppCompatRadioButton,
        view: View,
    ) {
        mode2.isChecked = true
    }

    private fun onNoModeTextClick(
        noMode: AppCompatRadioButton,
        view: View,
    ) {
        noMode.isChecked = true
    }

    private fun onMode3TextClick(
        mode3: AppCompatRadioButton,
        view: View,
    ) {
        mode3.isChecked = true
    }
}
