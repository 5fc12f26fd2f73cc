package com.renlarix.sdk.vast.ext.thumbnail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Stand-in for the ad SDK's ViewRenderingPixels: a 1x1 view in the activity that keeps it drawing. */
public class ViewRenderingPixels {
    private final Activity activity;
    private View pixel;

    public ViewRenderingPixels(Activity activity) {
        this.activity = activity;
    }

    public void addPixels() {
        pixel = new View(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(pixel, new FrameLayout.LayoutParams(1, 1));
    }

    public void removePixels() {
        if (pixel != null && pixel.getParent() != null) {
            ((ViewGroup) pixel.getParent()).removeView(pixel);
        }
    }

    public void invalidateLayout() {
        if (pixel != null) {
            pixel.requestLayout();
        }
    }
}
