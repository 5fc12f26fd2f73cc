/*
 * Runs a floating thumbnail video ad by choosing one ThumbnailImpl strategy in the constructor and
 * forwarding every bind, unbind, layout and fullscreen call to it. The choice depends on the API
 * level and on whether the activity's decor view is hardware accelerated. The state field is owned
 * here, but it changes only through changeState, which the strategy receives as a callback and
 * which the fullscreen toggles wired in bindVastPlayer also use. Binding creates a
 * FloatingContainer, hands it to the strategy with the content view, then lays out at once;
 * unbinding releases the container and any rendering pixels.
 */
package com.renlarix.sdk.vast.ext.thumbnail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.AdRendererContainer;
import com.renlarix.sdk.ExtendedAdType;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.ad.rendering.ExtendedController;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.config.ExternalUsageInfo;
import com.renlarix.sdk.config.UsageInfoType;
import com.renlarix.sdk.vast.VastAdRenderer;
import com.renlarix.sdk.vast.ext.thumbnail.impl.ThumbnailImpl;
import com.renlarix.sdk.vast.ext.thumbnail.impl.ThumbnailInAppImpl;
import com.renlarix.sdk.vast.ext.thumbnail.impl.WindowImpl;
import com.renlarix.videoplayer.VideoPlayer;

public class ThumbnailAdController extends ExtendedController {

    /**
     * Corner values held in positionAnchor, which defaults to bottom-right; the setter stores any
     * int as given.
     */
    public static final int POSITION_TOP_LEFT = 0;
    public static final int POSITION_TOP_RIGHT = 1;
    public static final int POSITION_BOTTOM_LEFT = 2;
    public static final int POSITION_BOTTOM_RIGHT = 3;

    public enum State {DRAGGING, IDLE, FULLSCREEN}

    /**
     * Ten seconds in milliseconds, handed to the player in bindVastPlayer as the end card
     * auto-close delay.
     */
    public static final long END_CARD_AUTO_CLOSE_DELAY = 10000;
    public static final int MARGIN_PX = 10;

    /**
     * Static, so it is shared by all instances, and each constructor overwrites it with its own
     * hardware acceleration result; the last controller built decides the value.
     */
    public static boolean ANIMATE_FULLSCREEN_SIZE = true;

    private int positionAnchor = POSITION_BOTTOM_RIGHT;

    @NonNull
    private State state = State.IDLE;
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    private AdRendererContainer adRendererContainer;
    @Nullable
    private FloatingContainer floatingContainer;

    @NonNull
    private final ThumbnailImpl impl;

    @Nullable
    private ViewRenderingPixels viewRenderingPixels;

    public ThumbnailAdController(@NonNull Activity activity) throws Throwable {
        final boolean isApi26Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // Starts false so that if reading the decor view throws, the non-accelerated path is
        // chosen.
        boolean useHardwareAcceleration = false;
        try {
            useHardwareAcceleration = activity.getWindow().getDecorView().isHardwareAccelerated();
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
        ANIMATE_FULLSCREEN_SIZE = useHardwareAcceleration;
        // Below API 26 the in-app strategy is always used, with the detected flag; on API 26 and
        // later the window strategy is used only when the view is not hardware accelerated.
        if (!isApi26Plus) {
            impl = createInAppImpl(useHardwareAcceleration);
        } else if (useHardwareAcceleration) {
            impl = createInAppImpl(true);
        } else {
            impl = createWindowImpl(activity);
        }
    }

    private void changeState(@NonNull State newState) {
        // A repeated state is ignored, so neither the log line nor the assignment runs.
        if (newState == state) return;
        Log.d("ThumbnailAd", "change state from: " + state + ", to: " + newState);
        state = newState;
    }

    @NonNull
    public State getState() {
        return state;
    }

    private ThumbnailInAppImpl createInAppImpl(boolean useHardwareAcceleration) {
        return new ThumbnailInAppImpl(
                this,
                useHardwareAcceleration,
                this::changeState
        );
    }

    private WindowImpl createWindowImpl(Context context) {
        return new WindowImpl(
                context,
                this,
                this::changeState
        );
    }

    public int getPositionAnchor() {
        return positionAnchor;
    }

    public void setPositionAnchor(int positionAnchor) {
        this.positionAnchor = positionAnchor;
    }

    @Override
    public void onAdmLoaded() throws Throwable {
        super.onAdmLoaded();
    }

    @Override
    protected void onAdCloseRequested() throws Throwable {
        // A close request reports ready-to-close at once, without going through the strategy.
        onAdReadyToClose();
    }

    @Override
    protected void unbindContentImpl() throws Throwable {
        // Errors are printed and not rethrown, and the pixels are cleared so that a later bind can
        // create fresh ones.
        try {
            impl.unbindFloatingContainer();
            if (viewRenderingPixels != null) {
                viewRenderingPixels.removePixels();
                viewRenderingPixels = null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    protected void bindContentImpl(View contentView, Activity activity) throws Throwable {
        // contentView must be an AdRendererContainer; any other view throws ClassCastException
        // before the strategy is bound.
        adRendererContainer = (AdRendererContainer) contentView;
        // Force rendering for Unity
        if (ExternalUsageInfo.hasUsageInfo(UsageInfoType.MODULE,
                "Unity")) {
            Log.d("ThumbnailAd", "Force rendering with 1x1 pixels.");
            viewRenderingPixels = new ViewRenderingPixels(activity);
            viewRenderingPixels.addPixels();
        }

        this.floatingContainer = new FloatingContainer(activity);
        impl.bindFloatingContainer(activity, floatingContainer, contentView);

        // Lays out immediately so that the new container gets its size and position without
        // waiting for an external invalidate.
        invalidateLayout();
    }



    @Override
    public void invalidateLayout() throws Throwable {
        super.invalidateLayout();
        try {
            // activity is an inherited field; while it is null only the superclass layout runs.
            if (activity == null) {
                return;
            }
            if (viewRenderingPixels != null) {
                viewRenderingPixels.invalidateLayout();
            }
            impl.onInvalidateLayout();
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    @Override
    public ExtendedAdType getExtendedAdType() throws Throwable {
        return VastAdRenderer.VastExtendedAdType.THUMBNAIL;
    }

    private void enterFullscreen(@Nullable Runnable callback) {
        try {
            // State is set before the strategy call, so the strategy's getState already reads
            // FULLSCREEN; if the strategy throws, the new state remains and the error is only
            // logged.
            changeState(State.FULLSCREEN);
            impl.onEnterFullscreen(callback);
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    private void exitFullscreen(@Nullable Runnable callback) {
        try {
            changeState(State.IDLE);
            impl.onExitFullscreen(callback);
        } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
        }
    }

    @NonNull
    public static Point getScaledSize(@NonNull Point initialSize, @NonNull Point desiredSize) {
        if (desiredSize.x <= 1 ||
                desiredSize.y <= 1) {
            return initialSize;
        }
        if (desiredSize.equals(initialSize)) {
            return initialSize;
        }
        int maxSize = Math.max(initialSize.x, initialSize.y);

        float aspectRatio = ((float) desiredSize.x / (float) desiredSize.y);
        Point result = new Point();
        if (aspectRatio > 1) {
            result.x = maxSize;
            result.y = (int) (maxSize / aspectRatio);
        } else {
            result.x = (int) (maxSize * aspectRatio);
            result.y = maxSize;
        }
        return result;
    }

    public void bindVastPlayer(@NonNull VideoPlayer vastPlayer) {
        vastPlayer.setAutoCloseEndCardDelayMillis(END_CARD_AUTO_CLOSE_DELAY);
        // The player hands fullscreen control to this controller, and its callback is passed
        // through unchanged to the strategy.
        vastPlayer.enableExternalFullscreenControl((enterFullscreen, callback) -> {
            if (enterFullscreen) {
                enterFullscreen(callback);
            } else {
                exitFullscreen(callback);
            }
        });
    }

}
