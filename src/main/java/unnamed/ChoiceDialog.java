/*
 * A yes/no dialog with a "remember my choice" box; the buttons' listeners get whether it was checked.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.air.caster.R;

public class ChoiceDialog {
    /**
     * which is the button constant from DialogInterface, such as BUTTON_POSITIVE. isChecked is the
     * state of the box at the moment of the click.
     */
    public interface Listener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);
    }

    public static class Builder {
        private final AlertDialog.Builder builder;
        private final CheckBox remember;

        /**
         * The checkbox is the dialog's only custom view, and both button listeners read it.
         */
        public Builder(Activity activity) {
            builder = new AlertDialog.Builder(activity);
            remember = new CheckBox(activity);
            remember.setText(R.string.remember_choice);
            builder.setView(remember);
        }

        public Builder setTitle(int title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(int message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setNegativeButton(int text, final Listener listener) {
            // The box is read at click time, not when the builder is set up. Closing the dialog
            // with Back calls neither listener.
            builder.setNegativeButton(text, (dialog, which) -> listener.onClick(dialog, which, remember.isChecked()));
            return this;
        }

        public Builder setPositiveButton(int text, final Listener listener) {
            builder.setPositiveButton(text, (dialog, which) -> listener.onClick(dialog, which, remember.isChecked()));
            return this;
        }

        /**
         * create does not show the dialog; the caller must show the result.
         */
        public Dialog build() {
            return builder.create();
        }
    }
}
