/*
 * Stands in for material-dialogs' MaterialDialog (0.9.x): a dialog with a
 * title, a custom view and a positive button. The served 0.9.6.0 AAR is built on the old support
 * library (appcompat-v7, recyclerview-v7 27), which no registry here serves, so it cannot link
 * beside androidx.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class MaterialDialog extends android.app.Dialog {
    /** The positive button, once built. */
    public Button positiveButton;

    MaterialDialog(Context context) {
        super(context);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final Context context;
        private View customView;
        private int title;
        private int positiveText;
        private SingleButtonCallback onPositive;
        private int backgroundColor;
        private int positiveColor;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * wrapInScrollView is ignored here; material-dialogs wraps the view in a ScrollView when
         * it is true.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            customView = view;
            return this;
        }

        public Builder title(int titleRes) {
            title = titleRes;
            return this;
        }

        public Builder positiveText(int positiveTextRes) {
            positiveText = positiveTextRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder backgroundColorRes(int backgroundColorRes) {
            backgroundColor = backgroundColorRes;
            return this;
        }

        public Builder positiveColorRes(int positiveColorRes) {
            positiveColor = positiveColorRes;
            return this;
        }

        /**
         * The color is dropped in this stub; material-dialogs applies it to the neutral button.
         */
        public Builder neutralColorRes(int neutralColorRes) {
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public MaterialDialog build() {
            MaterialDialog dialog = new MaterialDialog(context);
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
                // A click here only calls onPositive and leaves the dialog open, unlike
                // material-dialogs, which by default also dismisses it.
                dialog.positiveButton.setOnClickListener(v -> {
                    if (onPositive != null) {
                        onPositive.onClick(dialog, DialogAction.POSITIVE);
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
