package com.renlarix.sdk.ad.rendering;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/** Stand-in for the ad SDK's FloatingContainer: the view floating over the app; a set touch listener takes every touch. */
public class FloatingContainer extends RelativeLayout {
    private OnTouchListener floatingTouchListener;

    public FloatingContainer(Context context) {
        super(context);
    }

    public void setFloatingTouchListener(OnTouchListener listener) {
        floatingTouchListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return floatingTouchListener != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (floatingTouchListener != null) {
            return floatingTouchListener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }
}
