/*
 * Shows a compact playback bar for the current cast session: the media title, a play/pause icon
 * that is hidden for image media, and click routing to play/pause, stop, or opening the player
 * screen. It also drives a battery warning. updateInfo asks
 * MediaControlHelper.shouldShowBatteryWarning through a hand-built Kotlin Continuation. When the
 * answer is true and the media is not an image, it shows the info button, pulses its tint and may
 * point a TapTargetView at it; otherwise it hides them. The tap target and the tint animator are
 * shared state that hideTapTarget clears, and setVisibility(GONE) calls it. refresh posts
 * updateInfo to the UI thread.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper;

import java.lang.ref.WeakReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.Dispatchers;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.DialogHelper;
import unnamed.DozeSettings;
import unnamed.ActivityUtils;
import unnamed.MediaInfo;

public class MiniController extends RelativeLayout implements View.OnClickListener {
    private static final String logTag = MiniController.class.getName();
    /**
     * Fetched once when the view is created; every read of session state and every playback
     * command goes through this instance.
     */
    private CastSessionManager castController = CastSessionManager.getInstance(null);
    private View container;
    private TextView titleView;
    private AppCompatImageView playPauseButton;
    private AppCompatImageView stopButton;
    private ImageView albumArtView;

    private ImageView infoButton;

    /**
     * Set only in showTapTarget's callback and cleared in hideTapTarget; while it is non-null, no
     * further target is shown.
     */
    private TapTargetView tapTargetView;

    /**
     * Non-null while the pulse runs; startTintAnimation uses it as its guard.
     */
    private ValueAnimator tintAnimator;

    /**
     * The layout is inflated into this view before initViews, because initViews finds the child
     * views by id.
     */
    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.p, this);
        initViews();
    }

    /**
     * Unwraps nested ContextWrappers until it reaches an Activity. Returns null when the chain
     * ends without one, for example at an application context.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void hideTapTarget() {
        if (tapTargetView != null) {
            try {
                // The field is cleared only after dismiss returns. If the caught exception is
                // thrown, the field stays set and showTapTarget shows no new target.
                tapTargetView.dismiss(false);
                tapTargetView = null;
            } catch (NullPointerException ex) {
                Log.w(logTag, "Exception while hiding doze warning", ex);
                AppUtils.reportException(ex);
            }
        }
        // The pulse stops also when no tap target was shown (e.g. the doze warning was ignored).
        stopTintAnimation();
    }

    private void initViews() {
        container = findViewById(R.id.x1);
        titleView = findViewById(R.id.z1);
        playPauseButton = findViewById(R.id.A1);
        stopButton = findViewById(R.id.y1);
        albumArtView = findViewById(R.id.B1);
        infoButton = findViewById(R.id.w1);

        // The bar itself listens too, so a tap outside the child views reaches onClick with this
        // view's id and opens the player.
        setOnClickListener(this);
        container.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        albumArtView.setOnClickListener(this);
        infoButton.setOnClickListener(this);
    }

    private void updateInfo() {
        // A refresh made while the bar is hidden is dropped, not deferred.
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        String title = castController.getMediaTitle();
        // Both an empty title and the literal text "null" are shown as blank.
        if (TextUtils.isEmpty(title) || "null".equals(title)) {
            title = "";
        }
        titleView.setText(title);

        //If we should show the battery warning
        MediaInfo mediaInfo = castController.getMediaInfo2();
        // Read before the asynchronous answer arrives; the callback uses this value.
        boolean isImage = mediaInfo != null && mediaInfo.getType() == MediaInfo.MediaType.IMAGE;
        Continuation<Boolean> continuation = new Continuation<Boolean>() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                // With the main dispatcher as context, a result that arrives after suspension is
                // delivered on the main thread, where these views may be changed.
                return Dispatchers.getMain();
            }

            @Override
            public void resumeWith(@NonNull Object result) {
                // Any result other than Boolean.TRUE, including a failure result, takes the hide
                // branch.
                if (Boolean.TRUE.equals(result) && !isImage) {
                    infoButton.setVisibility(View.VISIBLE);
                    startTintAnimation();
                    showTapTarget();
                } else {
                    infoButton.setVisibility(View.GONE);
                    hideTapTarget();
                }

            }
        };
        // Calling a suspend function from Java returns either the answer itself or the
        // COROUTINE_SUSPENDED marker. In the suspended case, the callee calls resumeWith later.
        Object returned = MediaControlHelper.Companion.getInstance().shouldShowBatteryWarning(continuation);
        // A direct answer is fed to the same callback by hand, so both paths share one handler.
        // Example: an immediate Boolean.TRUE for video media shows the button, starts the pulse
        // and tries the tap target.
        if (returned != IntrinsicsKt.getCOROUTINE_SUSPENDED()) continuation.resumeWith(returned);
        // The play/pause icon is updated at once, whatever the warning answer turns out to be.
        setPlaybackPaused(castController.isPausedStatus());
    }

    private void updateImageVisibility() {
        MediaInfo mediaInfo = castController.getMediaInfo2();
        // Play/pause is hidden only for image media; null media counts as not an image.
        ActivityUtils.setVisible(mediaInfo == null || mediaInfo.getType() != MediaInfo.MediaType.IMAGE, playPauseButton);
    }

    public void refresh() {
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInfo();
            }
        });
    }

    public void dismissTapTarget() {
        hideTapTarget();
    }

    public void showTapTargetIfNeeded() {
        showTapTarget();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // This check stands apart from the chain below, so a tap on the info button is also tested
        // against the ids that follow.
        if (id == infoButton.getId()) {
            AppUtils.logEvent("traingle_mini", "true", null);
            showInfoDialog();
        }
        // Play/pause, stop and container are matched by resource id; the album art and this view
        // are matched through getId.
        if (id == R.id.A1) {
            castController.getMediaControls().togglePlayPause();
        } else if (id == R.id.y1) {
            castController.getMediaControls().stop();
        } else if (id == getId() || id == R.id.x1) {
            castController.openPlayerScreen(getContext(), null, true);
        } else if (id == albumArtView.getId()) {
            Bundle bundle = null;
            // The shared-element animation is used only when the platform supports it and
            // auto-play is off; otherwise the bundle stays null and the player opens with no
            // transition options.
            if (AppConfig.supportsSceneTransitions && !castController.isAutoPlayEnabled()) {
                bundle = ActivityOptions.makeSceneTransitionAnimation(getActivity(), albumArtView, "play_action_view").toBundle();
            }

            castController.openPlayerScreen(getContext(), bundle, true);
        } else {
            Log.w(logTag, "uknown id " + id);
        }
    }

    private void showInfoDialog() {
        // The dismiss listener is empty, so closing the dialog triggers nothing further here.
        DialogHelper.showDozeWarningDialog(getActivity(), false, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    public void setPlaybackPaused(boolean paused) {
        playPauseButton.setImageResource(
                paused ? R.drawable.n : R.drawable.l);
        // Image visibility is checked again on every icon change, since the media type may have
        // changed too.
        updateImageVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding the bar also removes the tap target and stops the pulse; other visibility values
        // only pass through.
        super.setVisibility(visibility);
        if (visibility == GONE) {
            hideTapTarget();
        }
    }

    // Points at the info button until the user has reacted to the doze warning once
    private void showTapTarget() {
        // These are read now, before the async check. The callback uses these values, not the
        // state at the time it runs; only whether a target is shown is also read when it runs, so
        // two quick checks show one target.
        final Activity activity = getActivity();
        final boolean miniVisible = getVisibility() == View.VISIBLE;
        final boolean infoShown = infoButton != null && infoButton.getVisibility() == View.VISIBLE;
        final boolean tapTargetNotShown = tapTargetView == null ;
        final boolean isDozeIgnored = DozeSettings.isDozeWarningIgnored(AppUtils.getApplication().getContext());
        Continuation<Boolean> continuation = new Continuation<Boolean>() {
            @NonNull
            @Override
            public CoroutineContext getContext() {
                return Dispatchers.getMain();
            }

            @Override
            public void resumeWith(@NonNull Object result) {

                // A target appears only if every check held when the call was made, the answer is
                // TRUE, and no target exists at either moment.
                if (activity != null && miniVisible && infoShown && !isDozeIgnored && Boolean.TRUE.equals(result) && tapTargetNotShown && tapTargetView == null) {
                    tapTargetView = ActivityUtils.showTapTarget(activity, infoButton, R.string.A, R.string.z, new TapTargetView.Listener() {
                        @Override
                        public void onOuterCircleClick(TapTargetView tapTarget) {
                            super.onOuterCircleClick(tapTarget);
                            // A tap on the outer circle, a tap on the target or a long press each
                            // store the ignored flag, so later checks skip the target. Only a tap
                            // on the target also opens the dialog.
                            DozeSettings.setDozeWarningIgnored(AppUtils.getApplication().getContext(), true);
                        }

                        @Override
                        public void onTargetClick(TapTargetView tapTarget) {
                            super.onTargetClick(tapTarget);
                            DozeSettings.setDozeWarningIgnored(AppUtils.getApplication().getContext(), true);
                            showInfoDialog();
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView tapTarget, boolean targetClicked) {
                            // Dismissal alone stores nothing, so the target may be shown again on
                            // a later call.
                            super.onTargetDismissed(tapTarget, targetClicked);
                        }

                        @Override
                        public void onTargetLongClick(TapTargetView tapTarget) {
                            super.onTargetLongClick(tapTarget);
                            DozeSettings.setDozeWarningIgnored(AppUtils.getApplication().getContext(), true);
                        }
                    });
                }
            }
        };
        // Uses the same direct-or-suspended handling as updateInfo.
        Object returned = MediaControlHelper.Companion.getInstance().shouldShowBatteryWarning(continuation);
        if (returned != IntrinsicsKt.getCOROUTINE_SUSPENDED()) continuation.resumeWith(returned);

    }

    // Pulses the info button's tint back and forth between two colors; a pulse already running
    // goes on, so each refresh does not start one more
    private void startTintAnimation() {
        if (tintAnimator != null) {
            return;
        }
        Context context = getContext();
        int colorFrom = ContextCompat.getColor(context, R.color.e);
        int colorTo = ContextCompat.getColor(context, R.color.m);

        // ArgbEvaluator blends each color channel separately. With a 1000 ms duration, REVERSE
        // mode and INFINITE repeats, the tint moves from colorFrom to colorTo in one second, back
        // in the next, and continues until stopTintAnimation.
        tintAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        tintAnimator.setDuration(1000);
        tintAnimator.setRepeatMode(ValueAnimator.REVERSE);
        tintAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // The listener holds the button only weakly, so the endless animator does not keep the
        // view alive.
        tintAnimator.addUpdateListener(new TintUpdateListener(infoButton));
        tintAnimator.start();
    }

    /**
     * Static, so it carries no hidden reference to the enclosing MiniController.
     */
    private static class TintUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private WeakReference<ImageView> viewRef;

        public TintUpdateListener(ImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            ImageView view = viewRef.get();
            if (view != null) {
                // The animated value is an Integer color produced by ArgbEvaluator and is applied
                // to the button's current drawable.
                DrawableCompat.setTint(view.getDrawable(), (Integer) animator.getAnimatedValue());
            }
        }
    }

    private void stopTintAnimation() {
        if (tintAnimator != null) {
            // Listeners are removed before end(), so end() sends no final color; the icon keeps
            // the last tint it received.
            tintAnimator.removeAllUpdateListeners();
            tintAnimator.end();
            // Cleared so a later startTintAnimation can start a fresh pulse.
            tintAnimator = null;
        }
    }
}
