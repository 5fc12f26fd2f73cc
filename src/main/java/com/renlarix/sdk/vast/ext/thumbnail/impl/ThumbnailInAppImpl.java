/*
 * Shows an ad thumbnail in a floating container over the activity's content area. The user can
 * drag it, and on release it snaps to the nearest edges. The container moves between a
 * corner-anchored thumbnail size and the window's visible display frame in fullscreen. The layout
 * state is read from the controller, and touch changes are reported through changeStateAction:
 * DRAGGING on touch down, IDLE on release. Position and scale animators live in fields and are
 * cancelled before new ones start, so that one set drives the view at a time.
 * enteringFullscreenPosition carries a point from onEnterFullscreen or onInvalidateLayout to the
 * next updateSize, which uses it once and clears it.
 */
package com.renlarix.sdk.vast.ext.thumbnail.impl;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.internal.Callback;
import com.renlarix.sdk.vast.ext.thumbnail.ThumbnailAdController;

import java.util.concurrent.atomic.AtomicReference;

/**
 * In-app variant of the thumbnail: the container is added to the activity's decor view, so all
 * positions are in that view's coordinates.
 */
public class ThumbnailInAppImpl extends BaseThumbnailImpl {

    /**
     * When true, touch down grows the container to 1.1 scale over 200 ms and release shrinks it
     * back to 1.
     */
    private final boolean scaleAnimationEnabled;

    /**
     * Each animator field clears itself when its animation ends. The X/Y update listeners also
     * ignore frames from an animator that is no longer stored here.
     */
    @Nullable
    private ValueAnimator animatorX, animatorY, animatorScale;
    /**
     * Set only by onEnterFullscreen and by onInvalidateLayout while fullscreen. It is read and
     * cleared by the next updateSize, so leaving fullscreen lands at that point instead of the
     * anchor.
     */
    @NonNull
    private final AtomicReference<Point> enteringFullscreenPosition = new AtomicReference<>(null);

    public ThumbnailInAppImpl(
            @NonNull ThumbnailAdController controller,
            boolean scaleAnimationEnabled,
            @NonNull Callback<ThumbnailAdController.State> changeStateAction
    ) {
        super(controller, changeStateAction);
        this.scaleAnimationEnabled = scaleAnimationEnabled;
    }

    /**
     * Without a container this does nothing, not even cancelling position animators. Otherwise it
     * drops any running drag scale and forces scale back to 1 before a layout change.
     */
    private void cancelAnimators() {
        if (floatingContainer == null) return;

        if (animatorScale != null) {
            animatorScale.cancel();
            animatorScale = null;
        }
        floatingContainer.setScaleX(1f);
        floatingContainer.setScaleY(1f);

        cancelPositionAnimators();
    }

    /**
     * Setting the fields to null after cancel means later calls see no running animator, even if
     * an end callback has not yet run.
     */
    private void cancelPositionAnimators() {
        if (animatorX != null) {
            animatorX.cancel();
            animatorX = null;
        }
        if (animatorY != null) {
            animatorY.cancel();
            animatorY = null;
        }
    }

    /**
     * Only in IDLE does the thumbnail sit at its anchor. In any other state (for example DRAGGING
     * during a relayout) the result is (0, 0).
     */
    private Point getAdPositionForCurrentState() throws Throwable {
        Point point = new Point(0, 0);
        if (controller.getState() == ThumbnailAdController.State.IDLE) {
            point = getPositionForAnchor(controller.getPositionAnchor());
        }
        return point;
    }

    // Anchors: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
    private Point getPositionForAnchor(int anchor) throws Throwable {
        // The offset keeps the thumbnail 10 dp inside the content edges. Example with rect
        // (0,80)-(1080,2280), ad 480x270 px and offset 30 px: bottom-right gives x = 1080-480-30 =
        // 570 and y = 80+2200-270-30 = 1980. An unknown anchor leaves that axis at 0, and a
        // missing activity returns (0, 0).
        Point point = new Point(0, 0);
        if (activity == null) return point;

        // android.R.id.content is the app's content area, so the thumbnail stays clear of anything
        // the window draws around it.
        ViewGroup rootView = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);

        Rect rect = new Rect();
        int[] locations = new int[2];
        rootView.getLocationOnScreen(locations);
        // The Point argument is an output that getGlobalVisibleRect overwrites. rect ends up as
        // the visible part of the content view in global coordinates.
        rootView.getGlobalVisibleRect(rect, new Point(locations[0], locations[1]));
        int adWidth = Utils.convertDpToPx(activity, controller.getAdWidth());
        int adHeight = Utils.convertDpToPx(activity, controller.getAdHeight());
        int offset = Utils.convertDpToPx(activity, 10);

        if (anchor == ThumbnailAdController.POSITION_TOP_LEFT || anchor == ThumbnailAdController.POSITION_BOTTOM_LEFT) {
            point.x = rect.left + offset;
        } else if (anchor == ThumbnailAdController.POSITION_TOP_RIGHT || anchor == ThumbnailAdController.POSITION_BOTTOM_RIGHT) {
            point.x = rect.left + rect.width() - adWidth - offset;
        }

        if (anchor == ThumbnailAdController.POSITION_TOP_LEFT || anchor == ThumbnailAdController.POSITION_TOP_RIGHT) {
            point.y = rect.top + offset;
        } else if (anchor == ThumbnailAdController.POSITION_BOTTOM_LEFT || anchor == ThumbnailAdController.POSITION_BOTTOM_RIGHT) {
            point.y = rect.top + rect.height() - adHeight - offset;
        }
        return point;
    }

    /**
     * Runs only in FULLSCREEN with an activity and a container. If any guard returns early,
     * completeAction is never run. When animated, completeAction runs when the height animation
     * ends; otherwise it runs at once.
     */
    private void updateFullscreenSize(boolean animate, @Nullable Runnable completeAction) throws Throwable {
        if (controller.getState() != ThumbnailAdController.State.FULLSCREEN) return;
        if (activity == null) return;
        if (floatingContainer == null) return;

        // Stops a drag snap or scale still in flight, so it cannot keep moving the container while
        // it grows to full size.
        cancelAnimators();

        Rect rect = new Rect();
        Window window = activity.getWindow();
        View view = window.getDecorView();
        // The visible display frame is the part of the window not covered by system decorations
        // such as the status and navigation bars, so fullscreen fills only that area.
        view.getWindowVisibleDisplayFrame(rect);

        if (animate) {
            TimeInterpolator interpolator = new FastOutSlowInInterpolator();
            // Position and size share the 500 ms duration and interpolator so the corner and the
            // edges arrive together.
            animatePosition(floatingContainer, rect.left, rect.top, 500, interpolator);
            animateSize(floatingContainer, rect.width(), rect.height(), 500, interpolator, completeAction);
        } else {
            floatingContainer.setX(rect.left);
            floatingContainer.setY(rect.top);
            // Builds fresh FrameLayout params, unlike updateSize, which edits the container's
            // existing params.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    rect.width(),
                    rect.height()
            );
            floatingContainer.setLayoutParams(layoutParams);

            if (completeAction != null) {
                completeAction.run();
            }
        }
    }

    /**
     * Counterpart of updateFullscreenSize for every non-fullscreen state. A size of MATCH_PARENT
     * means the content view's size; any other size is in dp.
     */
    private void updateSize(boolean animate, @Nullable Runnable completeAction) throws Throwable {
        if (controller.getState() == ThumbnailAdController.State.FULLSCREEN) return;
        if (activity == null) return;
        if (floatingContainer == null) return;

        cancelAnimators();

        ViewGroup rootView = activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        int selfWidth = rootView.getWidth();
        int selfHeight = rootView.getHeight();
        int adWidth = controller.getAdWidth() == ViewGroup.LayoutParams.MATCH_PARENT ? selfWidth : Utils.convertDpToPx(activity, controller.getAdWidth());
        int adHeight = controller.getAdHeight() == ViewGroup.LayoutParams.MATCH_PARENT ? selfHeight : Utils.convertDpToPx(activity, controller.getAdHeight());

        // Clamping keeps a thumbnail larger than the content area from overflowing it. For
        // example, 1200 px wide in 1080 px of content becomes 1080.
        if (adHeight > selfHeight) adHeight = selfHeight;
        if (adWidth > selfWidth) adWidth = selfWidth;

        Point point = getAdPositionForCurrentState();
        // A saved point wins over the anchor position and is used only once, so a later relayout
        // returns to the anchor.
        if (enteringFullscreenPosition.get() != null) {
            point = enteringFullscreenPosition.get();
            enteringFullscreenPosition.set(null);
        }

        if (animate) {
            TimeInterpolator interpolator = new FastOutSlowInInterpolator();
            animatePosition(floatingContainer, point.x, point.y, 500, interpolator);
            animateSize(floatingContainer, adWidth, adHeight, 500, interpolator, completeAction);
        } else {
            floatingContainer.setX(point.x);
            floatingContainer.setY(point.y);
            // Reuses the existing params so that other layout settings on the container are kept.
            ViewGroup.LayoutParams layoutParams = floatingContainer.getLayoutParams();
            layoutParams.width = adWidth;
            layoutParams.height = adHeight;
            floatingContainer.setLayoutParams(layoutParams);

            if (completeAction != null) {
                completeAction.run();
            }
        }
    }

    /**
     * Used for edge snapping after a drag: 500 ms with ValueAnimator's default interpolator.
     */
    protected void animatePosition(@NonNull FloatingContainer view, float x, float y) throws Throwable {
        animatePosition(view, x, y, 500, null);
    }

    protected void animatePosition(
            @NonNull FloatingContainer view,
            float x,
            float y,
            long duration,
            @Nullable TimeInterpolator interpolator
    ) throws Throwable {
        try {
            // Stops the previous X/Y animators so two animations do not write the same coordinate.
            cancelPositionAnimators();

            // Create new animators for x and y positions
            animatorX = ValueAnimator.ofFloat(view.getX(), x)
                    .setDuration(duration);
            animatorY = ValueAnimator.ofFloat(view.getY(), y)
                    .setDuration(duration);

            if (animatorX == null || animatorY == null) return;
            if (interpolator != null) {
                animatorX.setInterpolator(interpolator);
                animatorY.setInterpolator(interpolator);
            }
            // The identity check skips frames from an animator that has since been replaced or
            // cleared.
            animatorX.addUpdateListener(animation -> {
                if (animatorX != animation)
                    return;
                view.setX((float) animation.getAnimatedValue());
            });
            animatorY.addUpdateListener(animation -> {
                if (animatorY != animation)
                    return;
                view.setY((float) animation.getAnimatedValue());
            });

            animatorX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    // ValueAnimator also calls onAnimationEnd after cancel, so the field is
                    // cleared in both cases.
                    animatorX = null;
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {

                }
            });
            animatorY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    animatorY = null;
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {

                }
            });

            animatorX.start();
            animatorY.start();
        } catch (Throwable ex) {
            StabilityHelper.logException(this, ex);
        }
    }

    /**
     * Starts from the current scaleX, so a release during the grow animation shrinks smoothly from
     * wherever it reached.
     */
    public void animateScale(@NonNull FloatingContainer view, float scale) {
        // Create new animator for the scale, cancelling one still running so that its end does
        // not clear the new one
        if (animatorScale != null) {
            animatorScale.cancel();
        }
        animatorScale = ValueAnimator.ofFloat(view.getScaleX(), scale)
                .setDuration(200);

        animatorScale.addUpdateListener(animation -> {
            // While fullscreen, frames are skipped, so the full-size container is not scaled by a
            // late touch animation.
            if (controller.getState() == ThumbnailAdController.State.FULLSCREEN) return;
            view.setScaleX((float) animation.getAnimatedValue());
            view.setScaleY((float) animation.getAnimatedValue());

        });

        animatorScale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // Because a running animator is cancelled above before the field is replaced, this
                // end callback fires while the old animator is still stored and cannot clear the
                // new one.
                animatorScale = null;
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {

            }
        });

        animatorScale.start();
    }

    /**
     * The width and height animators are local, so cancelAnimators cannot stop them. Each frame
     * writes one dimension into the container's layout params and reapplies them, which triggers a
     * new layout.
     */
    public void animateSize(
            @NonNull FloatingContainer view,
            int width,
            int height,
            long duration,
            @Nullable TimeInterpolator interpolator,
            @Nullable Runnable completeAction
    ) {
        try {
            // Create new animators for width and height
            ValueAnimator animatorWidth = ValueAnimator.ofInt(view.getWidth(), width)
                    .setDuration(duration);
            ValueAnimator animatorHeight = ValueAnimator.ofInt(view.getHeight(), height)
                    .setDuration(duration);

            if (interpolator != null) {
                animatorWidth.setInterpolator(interpolator);
                animatorHeight.setInterpolator(interpolator);
            }
            animatorWidth.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value;
                view.setLayoutParams(layoutParams);
            });
            animatorHeight.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            });

            // Completion follows only the height animator. Both animators share one duration, so
            // width has finished by then. Because onAnimationEnd also fires on cancel, a cancelled
            // height animation still runs completeAction.
            animatorHeight.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    if (completeAction != null) {
                        completeAction.run();
                    }
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {

                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {

                }
            });

            animatorWidth.start();
            animatorHeight.start();
        } catch (Throwable ex) {
            StabilityHelper.logException(this, ex);
        }
    }

    /**
     * Installs the drag handling, fills the container with the banner, and attaches the container
     * to the decor view. The order means the banner is already inside when the container appears.
     */
    @Override
    public void bindFloatingContainer(
            @NonNull Activity activity,
            @NonNull final FloatingContainer container,
            @NonNull View advancedBanner
    ) throws Throwable {
        super.bindFloatingContainer(activity, container, advancedBanner);
        container.setFloatingTouchListener(new View.OnTouchListener() {
            // These fields persist across events of one gesture. orgX/orgY hold the touch point
            // inside the container recorded at ACTION_DOWN.
            boolean wasAnyMoveSinceDownEvent = false;
            int orgX, orgY;
            int offsetX, offsetY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    // In fullscreen, touches are consumed without moving anything, so the
                    // container cannot be dragged off its full-size frame.
                    if (controller.getState() == ThumbnailAdController.State.FULLSCREEN)
                        return true;

                    ViewGroup rootView = ((ViewGroup) activity.getWindow().getDecorView().getRootView()).findViewById(android.R.id.content);

                    Rect rect = new Rect();
                    int[] locations = new int[2];
                    rootView.getLocationOnScreen(locations);
                    rootView.getGlobalVisibleRect(rect, new Point(locations[0], locations[1]));

                    int adWidth = Utils.convertDpToPx(activity, controller.getAdWidth());
                    int adHeight = Utils.convertDpToPx(activity, controller.getAdHeight());

                    // The 10 dp margin is used both as the snap inset and, times five, as the
                    // width of the snap zone.
                    final float offset = Utils.convertDpToPx(activity, 10);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            wasAnyMoveSinceDownEvent = false;
                            changeStateAction.call(ThumbnailAdController.State.DRAGGING);

                            // getX/getY are relative to the container, so the finger keeps its
                            // grip point while moving.
                            orgX = (int) event.getX();
                            orgY = (int) event.getY();

                            if (scaleAnimationEnabled) {
                                animateScale(container, 1.1f);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Subtracting the grip point from the raw screen position gives the
                            // container's screen left edge. For example, rawX 700 with orgX 100
                            // gives 600. Subtracting the parent's screen position then converts
                            // that to parent coordinates.
                            offsetX = (int) event.getRawX() - orgX;
                            offsetY = (int) event.getRawY() - orgY;

                            int[] parentLocation = new int[2];
                            ((FrameLayout) container.getParent()).getLocationOnScreen(parentLocation);
                            offsetX = offsetX - parentLocation[0];
                            offsetY = offsetY - parentLocation[1];

                            // Clamps the container inside the content rect. Left and top are
                            // checked first; for a thumbnail wider than the rect, the right/bottom
                            // checks run last and win.
                            if (offsetX < rect.left) {
                                offsetX = rect.left;
                            }
                            if (offsetY < rect.top) {
                                offsetY = rect.top;
                            }
                            if (offsetX + adWidth > rect.left + rect.width()) {
                                offsetX = rect.left + rect.width() - adWidth;
                            }
                            if (offsetY + adHeight > rect.top + rect.height()) {
                                offsetY = rect.top + rect.height() - adHeight;
                            }
                            container.setX(offsetX);
                            container.setY(offsetY);
                            break;
                        }
                        // A cancelled gesture is handled like a release, so the state always
                        // returns to IDLE.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            changeStateAction.call(ThumbnailAdController.State.IDLE);
                            float x = container.getX();
                            float y = container.getY();
                            float newX = x;
                            float newY = y;

                            // Each edge has a snap zone five offsets wide. With offset 30 px and
                            // rect.left 0, x = 120 is under 150, so newX becomes 30. Right and
                            // bottom are checked after left and top, so they win if both zones
                            // match.
                            if (x < (rect.left) + (offset * 5)) {
                                newX = rect.left + offset;
                            }
                            if (y < (rect.top) + (offset * 5)) {
                                newY = rect.top + offset;
                            }
                            if (x + adWidth > (rect.left + rect.width()) - (offset * 5)) {
                                newX = rect.left + rect.width() - adWidth - offset;
                            }
                            if (y + adHeight > (rect.top + rect.height()) - (offset * 5)) {
                                newY = rect.top + rect.height() - adHeight - offset;
                            }

                            // Animates only when a snap changed a coordinate, which leaves a
                            // thumbnail released mid-screen exactly where it was dropped.
                            if (newX != x || newY != y) {
                                animatePosition(container, newX, newY);
                            }

                            if (scaleAnimationEnabled) {
                                animateScale(container, 1f);
                            }
                            break;
                        }
                    }
                } catch (Throwable ex) {
                    StabilityHelper.logException(this, ex);
                }
                // The event is always consumed, including when handling throws, so no other
                // listener on the container receives these touches.
                return true;
            }
        });

        // The banner fills the container, so resizing the container resizes the ad.
        container.addView(advancedBanner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ((ViewGroup) activity.getWindow().getDecorView().getRootView()).addView(container);
    }

    /**
     * Saves the thumbnail's current spot before going fullscreen, so exiting fullscreen returns it
     * there.
     */
    @Override
    public void onEnterFullscreen(@Nullable Runnable completeAction) throws Throwable {
        if (floatingContainer == null) return;

        enteringFullscreenPosition.set(new Point((int) floatingContainer.getX(), (int) floatingContainer.getY()));
        updateFullscreenSize(ThumbnailAdController.ANIMATE_FULLSCREEN_SIZE, completeAction);
    }

    @Override
    public void onExitFullscreen(@Nullable Runnable completeAction) throws Throwable {
        // updateSize picks up the point saved on entry, so the exit animation goes back to it.
        updateSize(ThumbnailAdController.ANIMATE_FULLSCREEN_SIZE, completeAction);
    }

    /**
     * Reapplies the layout instantly, for example after the window size changes. While fullscreen,
     * the saved return point is replaced by the anchor position computed for the new layout.
     */
    @Override
    public void onInvalidateLayout() throws Throwable {
        if (controller.getState() == ThumbnailAdController.State.FULLSCREEN) {
            updateFullscreenSize(false, null);
            enteringFullscreenPosition.set(getPositionForAnchor(controller.getPositionAnchor()));
        } else
            updateSize(false, null);
    }

    /**
     * Removes the touch listener, the banner and the container from its parent, in that order.
     * Each step is skipped when no container is bound.
     */
    @Override
    public void unbindFloatingContainer() throws Throwable {
        if (floatingContainer != null) {
            floatingContainer.setFloatingTouchListener(null);
            floatingContainer.removeAllViews();
            if (floatingContainer.getParent() != null) {
                ((ViewGroup) floatingContainer.getParent()).removeView(floatingContainer);
            }
        }
    }
}
