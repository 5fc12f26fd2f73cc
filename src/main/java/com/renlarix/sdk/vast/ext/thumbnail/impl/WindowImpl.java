/*
 * Shows a VAST thumbnail ad as a separate WindowManager window that floats over an activity, can
 * be dragged, snaps back near the edges when released and can grow to fill the visible screen.
 * bindFloatingContainer must run first: it sizes the window from the controller's dp dimensions,
 * places it at its anchor and installs the drag handler. The WindowManager layout params of
 * windowContainer are the shared state that dragging, the snap animation and every resize read and
 * rewrite. Fullscreen entry saves the current position so that a later updateSize can put the
 * window back there once the controller has left the FULLSCREEN state.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController.State;

import java.util.concurrent.atomic.AtomicReference;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController.POSITION_BOTTOM_LEFT;
import static com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController.POSITION_BOTTOM_RIGHT;
import static com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController.POSITION_TOP_LEFT;
import static com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController.POSITION_TOP_RIGHT;

/**
 * VAST Extension implementation that uses WindowManager to display thumbnail window on top of activity.
 */
public class WindowImpl extends BaseThumbnailImpl {

    // When set, the private no-animation flag is applied to the window's layout params.
    public static boolean DISABLE_WINDOW_DEFAULT_ANIMATIONS = true;

    /**
     * Main-looper handler, used only to defer the fullscreen resize to a later pass.
     */
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    private final WindowManager windowManager;
    /**
     * Root view added to the WindowManager; it holds the floating container and carries the
     * window's layout params.
     */
    @NonNull
    private final FrameLayout windowContainer;

    /**
     * Touch point inside the view at ACTION_DOWN, subtracted from raw screen coordinates during a
     * drag so the window keeps the same grab offset under the finger.
     */
    private int orgX, orgY;
    /**
     * Ad size in pixels, converted from the controller's dp values in bindFloatingContainer; zero
     * until then.
     */
    private int adWidthPx;
    private int adHeightPx;

    /**
     * The running snap animation, or null; its update listener stops writing once this is cleared.
     */
    @Nullable
    private ValueAnimator animatorPosition;
    /**
     * Position saved for one use by the next updateSize, which then clears it.
     */
    @NonNull
    private final AtomicReference<Point> enteringFullscreenPosition = new AtomicReference<>(null);

    public WindowImpl(
            @NonNull Context context,
            @NonNull ThumbnailAdController controller,
            @NonNull Callback<State> changeStateAction
    ) {
        super(controller, changeStateAction);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowContainer = new FrameLayout(context);
    }

    private void cancelAnimators() {
        if (animatorPosition != null) {
            animatorPosition.cancel();
            animatorPosition = null;
        }
    }

    /**
     * Only the IDLE state gets an anchored position; every other state gets the screen origin.
     */
    private Point getAdPositionForCurrentState() throws Throwable {
        Point point = new Point(0, 0);
        if (controller.getState() == State.IDLE) {
            return getPositionForAnchor(controller.getPositionAnchor());
        } else {
            return point;
        }
    }

    // Anchors: 0 = left top, 1 = right top, 2 = left bottom, 3 = right bottom
    private Point getPositionForAnchor(int anchor) throws Throwable {
        // The origin is returned when no activity is bound or when the anchor matches none of the
        // four cases, since neither switch then assigns a coordinate.
        Point point = new Point(0, 0);
        if (activity == null) {
            return point;
        }
        final ViewGroup view = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        final Rect visibleThisFrame = new Rect();
        final int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        final Point dragOrigin = new Point(loc[0], loc[1]);
        // The content view's visible rectangle in screen coordinates, which the anchor is measured
        // against.
        view.getGlobalVisibleRect(visibleThisFrame, dragOrigin);

        final int windowWidth = Utils.convertDpToPx(activity, controller.getAdWidth());
        final int windowHeight = Utils.convertDpToPx(activity, controller.getAdHeight());
        // Edge gap of 10 dp; at a density of 3 this is 30 px.
        final int margin = Utils.convertDpToPx(activity, 10);

        switch (anchor) {
            case POSITION_TOP_LEFT:
            case POSITION_BOTTOM_LEFT:
                point.x = visibleThisFrame.left + margin;
                break;
            case POSITION_TOP_RIGHT:
            case POSITION_BOTTOM_RIGHT:
                // Example: a frame from left 0 and 1080 px wide, a 300 px window and a 30 px
                // margin give x = 1080 - 300 - 30 = 750.
                point.x = visibleThisFrame.left + visibleThisFrame.width() - windowWidth - margin;
                break;

        }

        switch (anchor) {
            case POSITION_TOP_LEFT:
            case POSITION_TOP_RIGHT:
                point.y = visibleThisFrame.top + margin;
                break;
            case POSITION_BOTTOM_LEFT:
            case POSITION_BOTTOM_RIGHT:
                // Same sum vertically, so the bottom edge sits one margin above the frame's
                // bottom.
                point.y = visibleThisFrame.top + visibleThisFrame.height() - windowHeight - margin;
                break;
        }
        return point;
    }

    private void updateFullscreenSize(@Nullable Runnable afterUpdate) throws Throwable {
        // Does nothing unless the controller is already FULLSCREEN, so the state must be switched
        // before this runs.
        if (controller.getState() != State.FULLSCREEN) {
            return;
        }
        if (activity == null) {
            return;
        }
        // Stops any snap animation first so it cannot move the window after it has been resized.
        cancelAnimators();
        final Rect visibleThisFrame = new Rect();
        // The visible display frame leaves out the system bars, so the window fills only the area
        // left to the app.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleThisFrame);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
        params.x = visibleThisFrame.left;
        params.y = visibleThisFrame.top;
        params.width = visibleThisFrame.width();
        params.height = visibleThisFrame.height();
        windowManager.updateViewLayout(windowContainer, params);

        if (afterUpdate != null) {
            afterUpdate.run();
        }
    }

    private void updateSize(@Nullable Runnable afterUpdate) throws Throwable {
        // Does nothing while still FULLSCREEN, so on exit the controller must leave that state
        // before calling this.
        if (controller.getState() == State.FULLSCREEN) {
            return;
        }
        if (activity == null) {
            return;
        }
        cancelAnimators();

        ViewGroup root = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        int contentWidth = root.getWidth();
        int contentHeight = root.getHeight();

        // A dimension equal to MATCH_PARENT takes the content size; any other takes the pixel size
        // from binding.
        int windowWidth = (controller.getAdWidth() == MATCH_PARENT) ? contentWidth : adWidthPx;
        int windowHeight = (controller.getAdHeight() == MATCH_PARENT) ? contentHeight : adHeightPx;
        // Clamps to the content area, e.g. a 600 px tall ad over 500 px of content gets a 500 px
        // window.
        windowHeight = windowHeight > contentHeight ? contentHeight : windowHeight;
        windowWidth = windowWidth > contentWidth ? contentWidth : windowWidth;

        Point position = getAdPositionForCurrentState();
        // A saved position wins over the anchor position and is cleared, so the window returns to
        // where it was before fullscreen.
        if (enteringFullscreenPosition.get() != null) {
            position = enteringFullscreenPosition.get();
            enteringFullscreenPosition.set(null);
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
        params.x = position.x;
        params.y = position.y;
        params.width = windowWidth;
        params.height = windowHeight;
        windowManager.updateViewLayout(windowContainer, params);

        if (afterUpdate != null) {
            afterUpdate.run();
        }
    }

    /**
     * Moves a WindowManager view linearly from its current x/y to the target over 500 ms; errors
     * are logged, not rethrown.
     */
    protected void animatePosition(final View view, final int endX, final int endY) throws Throwable {
        try {
            // A snap still running is cancelled first, so its end does not clear the new one.
            cancelAnimators();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            final int startX = params.x;
            final int startY = params.y;
            animatorPosition = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
            animatorPosition.addUpdateListener(valueAnimator -> {
                try {
                    // Frames that arrive after cancelAnimators has cleared the field are ignored.
                    if (animatorPosition == null) {
                        return;
                    }
                    float percent = (float) valueAnimator.getAnimatedValue();
                    WindowManager.LayoutParams params1 = (WindowManager.LayoutParams) view.getLayoutParams();
                    // Example: start 80, end 20, halfway (0.5) gives 80 + (20 - 80) * 0.5 = 50.
                    final int newX = (int) (startX + (endX - startX) * percent);
                    final int newY = (int) (startY + (endY - startY) * percent);
                    params1.x = newX;
                    params1.y = newY;
                    windowManager.updateViewLayout(view, params1);
                } catch (Throwable ex) {
                    StabilityHelper.logException(this, ex);
                }
            });
            animatorPosition.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears the field once the run finishes, so a later cancelAnimators has
                    // nothing to cancel.
                    animatorPosition = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorPosition.start();
        } catch (Throwable ex) {
            StabilityHelper.logException(this, ex);
        }
    }

    @Override
    public void bindFloatingContainer(
            @NonNull Activity activity,
            @NonNull FloatingContainer floatingContainer,
            @NonNull View adView
    ) throws Throwable {
        super.bindFloatingContainer(activity, floatingContainer, adView);

        // Pixel sizes must be set before the touch handler and the layout params below use them.
        adWidthPx = Utils.convertDpToPx(activity, controller.getAdWidth());
        adHeightPx = Utils.convertDpToPx(activity, controller.getAdHeight());

        floatingContainer.setFloatingTouchListener(new View.OnTouchListener() {
            // Drag state is kept per listener and reset on each ACTION_DOWN.
            int offsetX = 0;
            int offsetY = 0;
            boolean wasAnyMoveSinceDownEvent = false;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Touches are consumed without moving the window while it is fullscreen.
                    if (controller.getState() == State.FULLSCREEN) {
                        return true;
                    }
                    final ViewGroup view = ((ViewGroup) activity.getWindow().getDecorView().getRootView())
                            .findViewById(android.R.id.content);
                    final Rect visibleThisFrame = new Rect();
                    final int[] loc = new int[2];
                    view.getLocationOnScreen(loc);
                    final Point dragOrigin = new Point(loc[0], loc[1]);
                    view.getGlobalVisibleRect(visibleThisFrame, dragOrigin);
                    final int margin = Utils.convertDpToPx(activity, 10);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            wasAnyMoveSinceDownEvent = false;
                            // Enters DRAGGING on touch down; up or cancel always returns to IDLE.
                            changeStateAction.call(State.DRAGGING);
                            orgX = (int) event.getX();
                            orgY = (int) event.getY();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            changeStateAction.call(State.IDLE);
                            WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
                            int newX = params.x;
                            int newY = params.y;
                            // Snap rule: a window within five margins of an edge is pulled to one
                            // margin from it. With a 30 px margin and a frame left of 0, x = 80 is
                            // under 150, so newX becomes 30.
                            if (newX < visibleThisFrame.left + 5 * margin) {
                                newX = visibleThisFrame.left + margin;
                            }
                            if (newY < visibleThisFrame.top + 5 * margin) {
                                newY = visibleThisFrame.top + margin;
                            }
                            // The right and bottom checks run after the left and top ones, so when
                            // both match, the right or bottom edge wins.
                            if (params.x + adWidthPx > visibleThisFrame.left + visibleThisFrame.width() - 5 * margin) {
                                newX = visibleThisFrame.left + visibleThisFrame.width() - adWidthPx - margin;
                            }
                            if (params.y + adHeightPx > visibleThisFrame.top + visibleThisFrame.height() - 5 * margin) {
                                newY = visibleThisFrame.top + visibleThisFrame.height() - adHeightPx - margin;
                            }
                            // Animation starts only when the snap actually changes the position.
                            if (newX != params.x || newY != params.y) {
                                if (controller.getState() != State.FULLSCREEN) {
                                    animatePosition(windowContainer, newX, newY);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:

                            // Raw coordinates are screen-based, so subtracting the grab point
                            // gives the window's new top-left corner.
                            offsetX = (int) event.getRawX() - orgX;
                            offsetY = (int) event.getRawY() - orgY;
                            final int adPosition[] = new int[2];
                            floatingContainer.getLocationOnScreen(adPosition);

                            // Clamps the new corner so the whole window stays inside the visible
                            // frame during the drag.
                            int newOffsetX = offsetX < visibleThisFrame.left ? visibleThisFrame.left : offsetX;
                            int newOffsetY = offsetY < visibleThisFrame.top ? visibleThisFrame.top : offsetY;

                            newOffsetX = adWidthPx + newOffsetX > visibleThisFrame.left + visibleThisFrame.width() ? visibleThisFrame.left + visibleThisFrame.width() - adWidthPx : newOffsetX;
                            newOffsetY = adHeightPx + newOffsetY > visibleThisFrame.top + visibleThisFrame.height() ? visibleThisFrame.top + visibleThisFrame.height() - adHeightPx : newOffsetY;

                            WindowManager.LayoutParams params1 = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
                            params1.x = newOffsetX;
                            params1.y = newOffsetY;

                            if (controller.getState() != State.FULLSCREEN) {
                                windowManager.updateViewLayout(windowContainer, params1);
                            }
                            break;
                    }
                } catch (Throwable ex) {
                    StabilityHelper.logException(this, ex);
                }
                return true;
            }
        });

        // The ad fills the floating container.
        floatingContainer.addView(adView, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Not focusable and not touch-modal, so key input stays with the activity and touches
        // outside the window reach the activity.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                adWidthPx,
                adHeightPx,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
        );
        // Top-start gravity makes x and y plain offsets from the top-left, matching the screen
        // coordinates computed above.
        params.gravity = Gravity.START | Gravity.TOP;
        final Point position = getAdPositionForCurrentState();
        params.x = position.x;
        params.y = position.y;

        if (DISABLE_WINDOW_DEFAULT_ANIMATIONS) {
            try {
                // Read-modify-write of a non-public field through reflection; any failure is
                // silently ignored and the window is still added.
                int privateFlags = (int) (params.getClass().getField("privateFlags").get(params));
                params.getClass().getField("privateFlags").set(params, (privateFlags | 0x00000040));
            } catch (Throwable ex) {

            }
        }

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        params1.gravity = Gravity.CENTER;
        // The container is filled before the window is added, so it first appears with its
        // content.
        windowContainer.addView(floatingContainer, params1);
        // Adding the window comes last, after its params are fully set.
        windowManager.addView(windowContainer, params);
    }

    @Override
    public void onEnterFullscreen(@Nullable Runnable afterUpdate) throws Throwable {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windowContainer.getLayoutParams();
        // The current corner is saved before the resize so that exiting fullscreen can restore it.
        enteringFullscreenPosition.set(new Point(params.x, params.y));
        // Resize on a later pass of the main looper.
        handler.post(() -> {
            try {
                updateFullscreenSize(afterUpdate);
            } catch (Throwable ex) {
                StabilityHelper.logException(this, ex);
            }
        });
    }

    @Override
    public void onExitFullscreen(@Nullable Runnable afterUpdate) throws Throwable {
        updateSize(afterUpdate);
    }

    /**
     * Re-applies the size for the current state, for example after the visible frame changes.
     */
    @Override
    public void onInvalidateLayout() throws Throwable {
        if (controller.getState() == State.FULLSCREEN) {
            updateFullscreenSize(null);
            // While fullscreen, the saved return point is replaced with the anchor position, so
            // leaving fullscreen now lands on the anchor rather than on the earlier spot.
            enteringFullscreenPosition.set(getPositionForAnchor(controller.getPositionAnchor()));
        } else {
            updateSize(null);
        }
    }

    @Override
    public void unbindFloatingContainer() throws Throwable {
        // Does nothing if no container was bound.
        if (floatingContainer != null) {
            cancelAnimators();
            floatingContainer.setFloatingTouchListener(null);
            floatingContainer.removeAllViews();
            try {
                // Removal errors, for instance when the window was never added, are logged rather
                // than propagated.
                windowManager.removeView(windowContainer);
            } catch (Throwable ex) {
                StabilityHelper.logException(this, ex);
            }
        }
    }
}
