/*
 * Stand-in for the app's mini controller bar (ui/MiniController.java, issue [screens]'s; delete
 * this when that file joins the build): a view with the members the session calls.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MiniController extends RelativeLayout {
    private boolean paused;

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlaybackPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPlaybackPaused() {
        return paused;
    }

    public void refresh() { }

    public void showTapTargetIfNeeded() { }

    public void dismissTapTarget() { }
}
