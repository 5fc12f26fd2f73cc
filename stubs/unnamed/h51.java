/*
 * Stands in for material-dialogs' MaterialDialog (0.9.x) under its shortened name: a dialog with a
 * title, a custom view and a positive button. The served 0.9.6.0 AAR is built on the old support
 * library (appcompat-v7, recyclerview-v7 27), which no registry here serves, so it cannot link
 * beside androidx.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class h51 extends android.app.Dialog {
    /** The positive button, once built. */
    public Button positiveButton;

    h51(Context context) {
        super(context);
    }

    /** SingleButtonCallback. */
    public interface m {
        void a(h51 dialog, x30 which);
    }

    /** Builder. */
    public static class d {
        private final Context context;
        private View customView;
        private int title;
        private int positiveText;
        private m onPositive;
        private int backgroundColor;
        private int positiveColor;
        private DialogInterface.OnDismissListener dismissListener;

        public d(Context context) {
            this.context = context;
        }

        public d k(View view, boolean wrapInScrollView) {
            customView = view;
            return this;
        }

        public d O(int titleRes) {
            title = titleRes;
            return this;
        }

        public d y(int positiveTextRes) {
            positiveText = positiveTextRes;
            return this;
        }

        public d D(m callback) {
            onPositive = callback;
            return this;
        }

        public d c(int backgroundColorRes) {
            backgroundColor = backgroundColorRes;
            return this;
        }

        public d x(int positiveColorRes) {
            positiveColor = positiveColorRes;
            return this;
        }

        public d R(int neutralColorRes) {
            return this;
        }

        public d l(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public h51 d() {
            h51 dialog = new h51(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            if (backgroundColor != 0) {
                layout.setBackgroundColor(context.getColor(backgroundColor));
            }
            if (title != 0) {
                dialog.setTitle(title);
            }
            if (customView != null) {
                layout.addView(customView);
            }
            if (positiveText != 0) {
                dialog.positiveButton = new Button(context);
                dialog.positiveButton.setText(positiveText);
                if (positiveColor != 0) {
                    dialog.positiveButton.setTextColor(context.getColor(positiveColor));
                }
                dialog.positiveButton.setOnClickListener(v -> {
                    if (onPositive != null) {
                        onPositive.a(dialog, x30.POSITIVE);
                    }
                });
                layout.addView(dialog.positiveButton);
            }
            dialog.setContentView(layout);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }
    }
}
