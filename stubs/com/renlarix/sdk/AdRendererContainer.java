package com.renlarix.sdk;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the ad SDK's AdRendererContainer: the view that holds a rendered ad. */
public class AdRendererContainer extends FrameLayout {
    public AdRendererContainer(Context context) {
        super(context);
    }
}
