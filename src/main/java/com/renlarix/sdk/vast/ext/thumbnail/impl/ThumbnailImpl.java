/*
 * Strategy contract the controller uses to place and resize the floating thumbnail. The controller
 * binds it before invalidating layout and unbinds it on teardown.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.ad.rendering.FloatingContainer;

public interface ThumbnailImpl {

    void bindFloatingContainer(@NonNull Activity activity,
                               @NonNull FloatingContainer floatingContainer,
                               @NonNull View adContent) throws Throwable;

    void unbindFloatingContainer() throws Throwable;

    void onInvalidateLayout() throws Throwable;

    /**
     * The controller updates its state before calling either fullscreen method; the callback comes
     * from the video player and may be null.
     */
    void onEnterFullscreen(@Nullable Runnable callback) throws Throwable;

    void onExitFullscreen(@Nullable Runnable callback) throws Throwable;
}
