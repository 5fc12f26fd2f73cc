/*
 * An image button with a checked state (the cast button shows checked while a device is connected).
 */
package com.garvelin.android.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Adds a checked flag to an image button and feeds it into the drawable state, so a state list
 * drawable can show a checked look, as Checkable buttons do on Android.
 */
public class CheckableImageButton extends AppCompatImageButton implements Checkable {
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
    private boolean checked;
    private boolean checkable = true;

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public void setChecked(boolean checked) {
        // When checkable is false the call is ignored and the current state stays; an unchanged
        // value skips the drawable refresh.
        if (checkable && this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked, so toggling also does nothing while the button is not
        // checkable.
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the checked state, which mergeDrawableStates then appends
        // when the flag is set.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return checked ? mergeDrawableStates(state, CHECKED_STATE) : state;
    }
}
