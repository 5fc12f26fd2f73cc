/*
 * Shared base for thumbnail strategies. It holds the owning controller and the callback that
 * changes the controller's state. bindFloatingContainer only stores the activity, container and ad
 * content, which stay null until it is called. Unbinding, layout and fullscreen are left to
 * subclasses.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController;

public abstract class BaseThumbnailImpl implements ThumbnailImpl {

    @NonNull
    protected final ThumbnailAdController controller;
    @NonNull
    protected final Callback<ThumbnailAdController.State> changeStateAction;

    @Nullable
    protected Activity activity;
    @Nullable
    protected FloatingContainer floatingContainer;
    @Nullable
    protected View adContent;

    public BaseThumbnailImpl(@NonNull ThumbnailAdController controller,
                         @NonNull Callback<ThumbnailAdController.State> changeStateAction) {
        this.controller = controller;
        this.changeStateAction = changeStateAction;
    }

    @Override
    public void bindFloatingContainer(@NonNull Activity activity, @NonNull FloatingContainer floatingContainer, @NonNull View adContent) throws Throwable {
        this.activity = activity;
        this.floatingContainer = floatingContainer;
        this.adContent = adContent;
    }

    /**
     * Reads the controller's field live, so it reflects changes made through changeStateAction and
     * by the controller's fullscreen toggles.
     */
    protected ThumbnailAdController.State getState() {
        return controller.getState();
    }
}
