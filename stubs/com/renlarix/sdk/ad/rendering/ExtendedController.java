package com.renlarix.sdk.ad.rendering;

import android.app.Activity;
import android.view.View;

import com.renlarix.sdk.AdLifecycleEvent;
import com.renlarix.sdk.ExtendedAdType;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's ExtendedController: the base of the extended formats (pull tab,
 * thumbnail). Binds ad content to an activity, passes close requests on and reports events.
 */
public abstract class ExtendedController {
    protected Activity activity;
    protected int adWidth = -1;
    protected int adHeight = -1;
    private Listener listener;

    public interface Listener {
        void onAdLifecycleEvent(AdLifecycleEvent event) throws Throwable;

        void onAdReadyToClose() throws Throwable;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Size in dp; -1 fills the content view. */
    public void setAdSize(int width, int height) {
        adWidth = width;
        adHeight = height;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public void setConfig(JSONObject config) throws Throwable {
    }

    public void invalidateLayout() throws Throwable {
    }

    public void onAdmLoaded() throws Throwable {
    }

    public void bindContent(View content, Activity activity) throws Throwable {
        this.activity = activity;
        bindContentImpl(content, activity);
    }

    public void unbindContent() throws Throwable {
        unbindContentImpl();
    }

    /** The ad asks to close (its close button); the format animates and then calls onAdReadyToClose(). */
    public void requestClose() throws Throwable {
        onAdCloseRequested();
    }

    protected abstract void bindContentImpl(View content, Activity activity) throws Throwable;

    protected abstract void unbindContentImpl() throws Throwable;

    protected abstract void onAdCloseRequested() throws Throwable;

    public abstract ExtendedAdType getExtendedAdType() throws Throwable;

    protected void onAdReadyToClose() throws Throwable {
        if (listener != null) {
            listener.onAdReadyToClose();
        }
    }

    protected void onAdLifecycleEvent(AdLifecycleEvent event) throws Throwable {
        if (listener != null) {
            listener.onAdLifecycleEvent(event);
        }
    }
}
