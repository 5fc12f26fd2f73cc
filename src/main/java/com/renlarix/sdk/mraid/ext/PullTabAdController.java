/*
 * Shows an MRAID ad as a pull tab that sits at one screen edge with only a slice visible, and
 * slides fully into view on a tap or once a drag passes a threshold. bindContentImpl wraps the
 * content in a FloatingContainer, adds it to the activity's content view and lays it out.
 * onAdmLoaded later slides it to the tab position and starts a repeating idle bounce. The state
 * field is shared by the touch handler, collapseAd, revealAd, the position math and the close
 * path, and decides where each of them moves the container. All delayed work runs through one
 * main-looper handler.
 */
package com.renlarix.sdk.mraid.ext;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.renlarix.sdk.AdLifecycleEvent;
import com.renlarix.sdk.ExtendedAdType;
import com.renlarix.sdk.StabilityHelper;
import com.renlarix.sdk.Utils;
import com.renlarix.sdk.ad.rendering.ExtendedController;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.mraid.MraidAdRenderer;
import com.renlarix.sdk.mraid.MraidAdRendererContainer;
import com.renlarix.sdk.mraid.R;

import org.json.JSONObject;

public class PullTabAdController extends ExtendedController {
  /**
   * HIDDEN is the start state (fully off-screen). COLLAPSED shows the tab and is the only state in
   * which the idle bounce repeats. CLOSING and CLOSED make touches and reveals do nothing.
   */
  enum State {
    HIDDEN,
    COLLAPSED,
    REVEALED,
    DRAGGING,
    CLOSING,
    CLOSED,
  }

  /**
   * Edge codes that the "edge" config key may set. Any other value leaves the ad centred on both
   * axes and skips the idle bounce animation.
   */
  public static final int EDGE_LEFT = 0;
  public static final int EDGE_RIGHT = 1;
  public static final int EDGE_TOP = 2;
  public static final int EDGE_BOTTOM = 3;
  private int edge = EDGE_LEFT;
  /**
   * initialExposure is the percent of the ad's width or height left on screen when collapsed. A
   * drag reveals the ad once checkPosition() returns revealThreshold or more.
   */
  private int initialExposure = 10;
  private int revealThreshold = 50;
  private State state = State.HIDDEN;
  private FloatingContainer floatingContainer;
  private MraidAdRendererContainer adRendererContainer;
  /**
   * Cached by getAdPositionForCurrentState for the COLLAPSED, HIDDEN and CLOSING states.
   * collapseAd animates back to them, so they must hold the collapsed spot before it runs.
   */
  private int defaultX;
  private int defaultY;
  /**
   * Bound to the main looper so posted callbacks run on the UI thread, where views may be touched.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  private Animation idleBounceAnimation;
  private Runnable idleBounceCallback =
      () -> {
        // reset() lets an animation that has already finished play again from its start.
        try {
          if (idleBounceAnimation != null) {
            idleBounceAnimation.reset();
            floatingContainer.startAnimation(idleBounceAnimation);
          }
        } catch (Throwable throwable) {
          StabilityHelper.logException(this, throwable);
        }
      };

  /**
   * Removing the callback before posting keeps at most one bounce pending, so repeated collapses
   * cannot stack bounces.
   */
  private void scheduleNextIdleBounce(long millis) throws Throwable {
    handler.removeCallbacks(idleBounceCallback);
    handler.postDelayed(idleBounceCallback, millis);
  }

  private void stopIdleBounceSchedule() throws Throwable {
    if (idleBounceAnimation != null) {
      idleBounceAnimation.cancel();
    }
    handler.removeCallbacks(idleBounceCallback);
  }

  private static final long IDLE_BOUNCE_START_DELAY = 5000;
  private static final long IDLE_BOUNCE_REPEAT_TIME = 4000;

  /**
   * Loads the bounce for the current edge. The listener reposts the next bounce 4 s after each one
   * ends, but only while the state is still COLLAPSED, so a touch or reveal stops the loop. The
   * first bounce comes 5 s after creation.
   */
  private void createIdleBounceAnimation() throws Throwable {
    int id = 0;
    if (edge == EDGE_LEFT) {
      id = R.anim.renlarix_bounce_edge_left;
    } else if (edge == EDGE_RIGHT) {
      id = R.anim.renlarix_bounce_edge_right;
    } else if (edge == EDGE_BOTTOM) {
      id = R.anim.renlarix_bounce_edge_bottom;
    } else if (edge == EDGE_TOP) {
      id = R.anim.renlarix_bounce_edge_top;
    }

    // An unknown edge leaves id at 0, so no animation is loaded and nothing is scheduled.
    if (id == 0) {
      return;
    }

    idleBounceAnimation = AnimationUtils.loadAnimation(activity, id);
    idleBounceAnimation.setAnimationListener(
        new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {
            try {
              if (state == State.COLLAPSED) {
                scheduleNextIdleBounce(IDLE_BOUNCE_REPEAT_TIME);
              }
            } catch (Throwable throwable) {
              StabilityHelper.logException(this, throwable);
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation) {}
        });

    scheduleNextIdleBounce(IDLE_BOUNCE_START_DELAY);
  }

  /**
   * Animates the translation on the axis across the edge: Y for top and bottom, X for left and
   * right. A translation target matches a setX/setY position only when the container's layout
   * left/top is zero.
   */
  private ObjectAnimator getAnimatorObjectForStateChange(int position, long duration)
      throws Throwable {
    String property;
    if (isAdAlignedToHorizontalEdge()) {
      property = "translationY";
    } else {
      property = "translationX";
    }
    ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(floatingContainer, property, position);
    slideAnimator.setDuration(duration);
    return slideAnimator;
  }

  private boolean isAdAlignedToHorizontalEdge() {
    return edge == EDGE_BOTTOM || edge == EDGE_TOP;
  }

  private boolean isAdAlignedToVerticalEdge() {
    return !isAdAlignedToHorizontalEdge();
  }

  /**
   * The content must be a MraidAdRendererContainer or the cast throws. The state is still HIDDEN
   * here, so invalidateLayout places the container just outside its edge.
   */
  @Override
  protected void bindContentImpl(View content, Activity activity) throws Throwable {
    adRendererContainer = (MraidAdRendererContainer) content;
    floatingContainer = new FloatingContainer(activity);
    floatingContainer.setFloatingTouchListener(
        new View.OnTouchListener() {
          // Listener fields persist across the events of one gesture. orgX/orgY hold the touch
          // point inside the view at ACTION_DOWN.
          int orgX;
          int orgY;
          int offsetX;
          int offsetY;
          boolean wasAnyMoveSinceDownEvent;

          @Override
          public boolean onTouch(View view, MotionEvent event) {
            try {
              if (state == State.CLOSING || state == State.CLOSED) {
                // early exit for gesture handling, do not drag
                return true;
              }
              switch (event.getAction()) {
                // Stopping the bounce keeps the animation from fighting the finger while the drag
                // runs.
                case MotionEvent.ACTION_DOWN:
                  wasAnyMoveSinceDownEvent = false;
                  state = State.DRAGGING;
                  stopIdleBounceSchedule();
                  orgX = (int) event.getX();
                  orgY = (int) event.getY();
                  break;
                case MotionEvent.ACTION_MOVE:
                  if (!wasAnyMoveSinceDownEvent) {
                    wasAnyMoveSinceDownEvent = true;
                    onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_DRAG_START);
                  }
                  // The raw screen point minus the grab offset gives the view's top-left on
                  // screen. Subtracting the parent's screen location turns that into parent
                  // coordinates. For example, with the parent at screen y 75, a grab 20 px into
                  // the view and a raw y of 500, offsetY is 480 and setY gets 405.
                  offsetX = (int) event.getRawX() - orgX;
                  offsetY = (int) event.getRawY() - orgY;
                  // Get position of parent view to calculate drag move correctly
                  final int[] location = new int[2];
                  ((FrameLayout) floatingContainer.getParent()).getLocationOnScreen(location);
                  if (isAdAlignedToHorizontalEdge()) {
                    floatingContainer.setY(offsetY - location[1]);
                  } else if (edge == EDGE_LEFT || edge == EDGE_RIGHT) {
                    floatingContainer.setX(offsetX - location[0]);
                  }
                  // revealAd sets REVEALED and passes null to setFloatingTouchListener, detaching
                  // this handler.
                  if (adRendererContainer.checkPosition() >= revealThreshold) {
                    // Reaching the reveal threshold reveals the ad without finishing the drag.
                    onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_EXPAND_BY_DRAG);
                    revealAd();
                  }
                  break;
                case MotionEvent.ACTION_CANCEL:
                  // A gesture the system takes away snaps back to the tab.
                  collapseAd();
                  break;
                case MotionEvent.ACTION_UP:
                  // An up with no move counts as a tap. The reveal waits 250 ms, and both this
                  // lambda and revealAd recheck the close states in case a close arrived
                  // meanwhile.
                  if (wasAnyMoveSinceDownEvent) {
                    onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_DRAG_STOP);
                    collapseAd();
                  } else {
                    handler.postDelayed(
                        () -> {
                          try {
                            if (state != State.CLOSED && state != State.CLOSING) {
                              onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_EXPAND_BY_TAP);
                            }
                            revealAd();
                          } catch (Throwable throwable) {
                            StabilityHelper.logException(this, throwable);
                          }
                        },
                        250);
                  }
                  break;
              }
            } catch (Throwable throwable) {
              StabilityHelper.logException(this, throwable);
            }
            return true;
          }
        });
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    // addView gives the container default layout params, which invalidateLayout then reads and
    // resizes. It must therefore run after the container is attached.
    floatingContainer.addView(content, layoutParams);
    ViewGroup appRootViewGroup =
        activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
    appRootViewGroup.addView(floatingContainer);
    invalidateLayout();
  }

  /**
   * The banner event is skipped only when coming from HIDDEN. checkPosition is re-run 550 ms
   * later, after the 500 ms slide has ended, and the idle bounce is rescheduled.
   */
  private void collapseAd() throws Throwable {
    if (state != State.HIDDEN) {
      onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CHANGE_STATE_TO_BANNER);
    }
    state = State.COLLAPSED;
    ObjectAnimator slideAnimator =
        getAnimatorObjectForStateChange(
            isAdAlignedToHorizontalEdge() ? defaultY : defaultX, AD_POSITION_CHANGE_DURATION);
    slideAnimator.start();
    requestDelayedAdRendererCheckPosition(AD_POSITION_CHANGE_DURATION + 50);
    scheduleNextIdleBounce(IDLE_BOUNCE_REPEAT_TIME);
  }

  private void revealAd() throws Throwable {
    if (state == State.CLOSED || state == State.CLOSING) {
      return;
    }
    // The state changes before the position is computed, so getAdPositionForCurrentState returns
    // the centred point and leaves the defaults alone. For example, a 720 px wide ad in a 1080 px
    // container slides to x 180.
    state = State.REVEALED;
    onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CHANGE_STATE_TO_REVEALED);
    Point pos = getAdPositionForCurrentState();
    int position = isAdAlignedToHorizontalEdge() ? pos.y : pos.x;
    floatingContainer.setFloatingTouchListener(null);
    ObjectAnimator slideAnimator =
        getAnimatorObjectForStateChange(position, AD_POSITION_CHANGE_DURATION);
    slideAnimator.start();
    requestDelayedAdRendererCheckPosition(AD_POSITION_CHANGE_DURATION + 50);
  }

  /**
   * Duration of every slide, also used as the wait before onAdReadyToClose when closing from the
   * tab.
   */
  private final static long AD_POSITION_CHANGE_DURATION = 500;

  @Override
  public void setConfig(JSONObject config) throws Throwable {
    // Each key is optional and a missing key keeps its current value. getInt throws JSONException
    // when a present value cannot be read as an int.
    super.setConfig(config);

    if (config.has("edge")) {
      edge = config.getInt("edge");
    }

    if (config.has("initialExposure")) {
      initialExposure = config.getInt("initialExposure");
    }

    if (config.has("revealThreshold")) {
      revealThreshold = config.getInt("revealThreshold");
    }
  }

  /**
   * The ad size comes from the layout params that invalidateLayout wrote. Before that, they hold
   * the container's default params rather than the ad's size.
   */
  private Point getAdPositionForCurrentState() throws Throwable {
    ViewGroup appViewGroup =
        activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
    int containerWidth = appViewGroup.getWidth();
    int containerHeight = appViewGroup.getHeight();
    int adViewWidth = floatingContainer.getLayoutParams().width;
    int adViewHeight = floatingContainer.getLayoutParams().height;
    return getAdPositionForCurrentState(containerWidth, containerHeight, adViewWidth, adViewHeight);
  }

  /**
   * With a 600 px wide ad on the left edge and 10% exposure, collapsed x is -600 + 60 = -540,
   * leaving 60 px visible. On the right edge of a 1080 px container it is 1020. HIDDEN and CLOSING
   * put the ad fully outside, at -600 or 1080. Other states keep the integer-divided centre.
   */
  private Point getAdPositionForCurrentState(
      int containerWidth, int containerHeight, int adViewWidth, int adViewHeight) throws Throwable {
    Point pos = new Point(0, 0);
    double initialExposurePc = ((double) initialExposure) / 100;
    pos.x = (containerWidth - adViewWidth) / 2;
    pos.y = (containerHeight - adViewHeight) / 2;
    if (state == State.COLLAPSED) {
      if (isAdAlignedToVerticalEdge()) { // left or right
        if (edge == EDGE_LEFT) {
          pos.x = (int) (-adViewWidth + (adViewWidth * initialExposurePc));
        } else if (edge == EDGE_RIGHT) {
          pos.x = (int) (containerWidth - (adViewWidth * initialExposurePc));
        }
        defaultX = pos.x;
      } else { // top or bottom

        if (edge == EDGE_BOTTOM) {
          pos.y = (int) (containerHeight - (adViewHeight * initialExposurePc));
        } else if (edge == EDGE_TOP) {
          pos.y = (int) (-adViewHeight + (adViewHeight * initialExposurePc));
        }
        defaultY = pos.y;
      }
    } else if (state == State.HIDDEN || state == State.CLOSING) {
      if (isAdAlignedToVerticalEdge()) { // left or right
        if (edge == EDGE_LEFT) {
          pos.x = -adViewWidth;
        } else if (edge == EDGE_RIGHT) {
          pos.x = containerWidth;
        }
        defaultX = pos.x;
      } else { // top or bottom

        if (edge == EDGE_BOTTOM) {
          pos.y = containerHeight;
        } else if (edge == EDGE_TOP) {
          pos.y = -adViewHeight;
        }
        defaultY = pos.y;
      }
    }
    return pos;
  }

  public int getEdge() {
    return edge;
  }

  public int getInitialExposure() {
    return initialExposure;
  }

  public int getRevealThreshold() {
    return revealThreshold;
  }

  public void setEdge(int edge) {
    this.edge = edge;
  }

  public void setInitialExposure(int initialExposure) {
    this.initialExposure = initialExposure;
  }

  public void setRevealThreshold(int revealThreshold) {
    this.revealThreshold = revealThreshold;
  }

  /**
   * Delaying past the animation lets checkPosition see the final position.
   */
  private void requestDelayedAdRendererCheckPosition(long delay) throws Throwable {
    handler.postDelayed(() -> {
      try {
        adRendererContainer.checkPosition();
      } catch (Throwable throwable) {
        StabilityHelper.logException(this, throwable);
      }
    }, delay);
  }

  /**
   * Reported through onAdLifecycleEvent at tap or drag reveals, drag start and stop, state changes
   * and closes.
   */
  public enum PullTabAdLifecycleEvent implements AdLifecycleEvent {
    PULLTAB_EXPAND_BY_TAP,
    PULLTAB_EXPAND_BY_DRAG,
    PULLTAB_CLOSE_WHEN_BANNER,
    PULLTAB_CLOSE_WHEN_REVEALED,
    PULLTAB_CHANGE_STATE_TO_BANNER,
    PULLTAB_CHANGE_STATE_TO_REVEALED,
    PULLTAB_DRAG_START,
    PULLTAB_DRAG_STOP
  }

  @Override
  public ExtendedAdType getExtendedAdType() throws Throwable {
    return MraidAdRenderer.MraidExtendedAdType.PULLTAB;
  }

  @Override
  public void invalidateLayout() throws Throwable {
    super.invalidateLayout();
    try {
      // activity is null until content is bound, so there is nothing to lay out yet.
      if (activity == null) {
        return;
      }

      ViewGroup appViewGroup =
          activity.getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
      int containerWidth = appViewGroup.getWidth();
      int containerHeight = appViewGroup.getHeight();

      // if adWidth == -1, set value to full container size by passing width 'as is'
      int adDesiredWidth = adWidth == -1 ? containerWidth : Utils.convertDpToPx(activity, adWidth);
      int adDesiredHeight =
          adHeight == -1 ? containerHeight : Utils.convertDpToPx(activity, adHeight);

      if (adDesiredHeight > containerHeight) {
        adDesiredHeight = containerHeight;
      }

      if (adDesiredWidth > containerWidth) {
        adDesiredWidth = containerWidth;
      }

      ViewGroup.LayoutParams layoutParams = floatingContainer.getLayoutParams();
      layoutParams.width = adDesiredWidth;
      layoutParams.height = adDesiredHeight;
      floatingContainer.setLayoutParams(layoutParams);

      // Positions use the current state, so this also refreshes defaultX/defaultY when the state
      // is COLLAPSED, HIDDEN or CLOSING.
      Point pos =
          getAdPositionForCurrentState(
              containerWidth, containerHeight, adDesiredWidth, adDesiredHeight);
      floatingContainer.setX(pos.x);
      floatingContainer.setY(pos.y);
    } catch (Throwable throwable) {
      StabilityHelper.logException(this, throwable);
    }
  }

  @Override
  protected void unbindContentImpl() throws Throwable {
    // The null check covers unbinding before bindContentImpl has created the container.
    if (floatingContainer != null) {
      floatingContainer.setFloatingTouchListener(null);
      floatingContainer.removeAllViews();
      if (floatingContainer.getParent() != null) {
        ((ViewGroup) floatingContainer.getParent()).removeView(floatingContainer);
      }
    }
  }

  @Override
  public void onAdmLoaded() throws Throwable {
    super.onAdmLoaded();
    // Runs 200 ms after load. The state is set to COLLAPSED first so getAdPositionForCurrentState
    // caches the tab position that collapseAd slides to from the hidden spot. The bounce loop then
    // starts.
    handler.postDelayed(
        () -> {
          try {
            state = State.COLLAPSED;
            getAdPositionForCurrentState();
            collapseAd();
            createIdleBounceAnimation();
          } catch (Throwable throwable) {
            StabilityHelper.logException(this, throwable);
          }
        },
        200);
  }

  @Override
  protected void onAdCloseRequested() throws Throwable {
    State prevState = state;
    // Setting CLOSING first makes touches and any pending tap reveal do nothing during the exit.
    state = State.CLOSING; // set closing state
    if (prevState == State.REVEALED) {
      onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CLOSE_WHEN_REVEALED);
      // A revealed ad plays the close animation, and only when it ends is the state set to CLOSED
      // and onAdReadyToClose called.
      Animation animation =
          AnimationUtils.loadAnimation(activity, R.anim.renlarix_close_pulltab);
      animation.setAnimationListener(
          new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
              try {
                state = State.CLOSED;
                onAdReadyToClose();
              } catch (Throwable throwable) {
                StabilityHelper.logException(this, throwable);
              }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
          });
      floatingContainer.startAnimation(animation);
    } else {
      onAdLifecycleEvent(PullTabAdLifecycleEvent.PULLTAB_CLOSE_WHEN_BANNER);
      // Under CLOSING the computed point is fully outside the edge, so the tab slides out over 500
      // ms before onAdReadyToClose runs.
      Point position = getAdPositionForCurrentState();
      ObjectAnimator slideAnimator =
          getAnimatorObjectForStateChange(
              isAdAlignedToHorizontalEdge() ? position.y : position.x, AD_POSITION_CHANGE_DURATION);
      slideAnimator.start();
      handler.postDelayed(
          () -> {
            try {
              onAdReadyToClose();
            } catch (Throwable throwable) {
              StabilityHelper.logException(this, throwable);
            }
          },
          AD_POSITION_CHANGE_DURATION);
    }
  }
}
