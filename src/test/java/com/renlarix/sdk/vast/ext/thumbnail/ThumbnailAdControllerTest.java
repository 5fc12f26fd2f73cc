/*
 * Checks how a floating thumbnail ad is placed, resized and dragged inside a Robolectric activity,
 * along with the pure size-scaling helper. Each test builds a fresh activity and controller and
 * sets the ad size. It then binds content either through the controller itself or through one of
 * the two placement implementations, `WindowImpl` or `ThumbnailInAppImpl`. Expected positions are
 * derived from the content root's visible frame plus a 10-pixel margin. Drags are simulated by
 * dispatching synthetic touch events to the container. The main looper is advanced by one second
 * before each assertion so that posted layout or snap work has finished.
 */
package com.renlarix.sdk.vast.ext.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renlarix.sdk.AdRendererContainer;
import com.renlarix.sdk.ad.rendering.FloatingContainer;
import com.renlarix.sdk.vast.ext.thumbnail.impl.ThumbnailInAppImpl;
import com.renlarix.sdk.vast.ext.thumbnail.impl.WindowImpl;
import com.renlarix.videoplayer.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailAdControllerTest {
    /** The thumbnail sits at its anchor; the bound player's fullscreen toggle fills the screen and returns it. */
    @Test
    public void thumbnailFullscreenToggle() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThumbnailAdController controller = new ThumbnailAdController(activity);
        // 160x90 is the thumbnail's normal size; the width assertion after leaving fullscreen
        // checks that this size comes back.
        controller.setAdSize(160, 90);
        controller.setPositionAnchor(ThumbnailAdController.POSITION_TOP_LEFT);
        AdRendererContainer content = new AdRendererContainer(activity);
        controller.bindContent(content, activity);
        // The controller wraps the bound content in a parent view, and that parent is what gets
        // moved and resized, so every position and size check reads it rather than `content`.
        View thumbnail = (View) content.getParent();
        Rect frame = visibleFrame(activity);
        // A top-left anchor with the 10-pixel margin puts the wrapper at (frame.left + 10,
        // frame.top + 10).
        assertEquals(new Point(frame.left + 10, frame.top + 10), new Point((int) thumbnail.getX(), (int) thumbnail.getY()));

        VideoPlayer player = new VideoPlayer();
        // Binding the player lets its fullscreen toggle drive the controller, so the test flips
        // fullscreen through the player rather than calling the controller.
        controller.bindVastPlayer(player);
        player.toggleFullscreen();
        // Robolectric's paused main looper runs posted work only when idled, so the state change
        // and relayout are not visible until this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(ThumbnailAdController.State.FULLSCREEN, controller.getState());
        assertTrue(player.isFullscreen());
        // In fullscreen the wrapper's layout height equals the visible frame's height.
        assertEquals(frame.height(), thumbnail.getLayoutParams().height);
        player.toggleFullscreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player.isFullscreen());
        // Leaving fullscreen must restore both the anchored position and the 160-pixel width set
        // at the start.
        assertEquals(new Point(frame.left + 10, frame.top + 10), new Point((int) thumbnail.getX(), (int) thumbnail.getY()));
        assertEquals(160, thumbnail.getLayoutParams().width);
        controller.unbindContent();
        // After unbinding, the wrapper is detached from the view tree.
        assertEquals(null, thumbnail.getParent());
    }

    /** A window thumbnail (sub-panel) opens at the bottom-right anchor; dropped near the top edge it snaps to the margin. */
    @Test
    public void windowDragSnapsToEdge() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThumbnailAdController controller = new ThumbnailAdController(activity);
        controller.setAdSize(100, 60);
        // The state listener ignores every change; this test checks only placement.
        WindowImpl impl = new WindowImpl(activity, controller, state -> { });
        FloatingContainer container = new FloatingContainer(activity);
        impl.bindFloatingContainer(activity, container, new View(activity));
        // The container's parent is the view attached to the window, so its layout params are
        // `WindowManager.LayoutParams`, whose x and y give the placement.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ((View) container.getParent()).getLayoutParams();
        Rect frame = visibleFrame(activity);
        // Bottom-right anchor for a 100x60 ad with a 10-pixel margin: x = frame.right - 100 - 10
        // and y = frame.bottom - 60 - 10.
        assertEquals(new Point(frame.right - 110, frame.bottom - 70), new Point(params.x, params.y));

        touch(container, MotionEvent.ACTION_DOWN, 0, 0);
        // The drop point is only 30 pixels below the frame top, close enough to the top edge to
        // trigger the snap asserted below.
        touch(container, MotionEvent.ACTION_MOVE, 100, frame.top + 30);
        touch(container, MotionEvent.ACTION_UP, 100, frame.top + 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The params are fetched again rather than reusing the earlier reference before reading
        // the snapped position.
        params = (WindowManager.LayoutParams) ((View) container.getParent()).getLayoutParams();
        // The horizontal drop position of 100 is kept, while y snaps to frame.top + 10, the top
        // margin.
        assertEquals(new Point(100, frame.top + 10), new Point(params.x, params.y));
        impl.unbindFloatingContainer();
    }

    /** The in-app thumbnail sits at the bottom-right anchor; dropped near the left edge it snaps to the margin,
     *  and a drag the system cancels ends the same way. */
    @Test
    public void inAppDragSnapsToEdge() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThumbnailAdController controller = new ThumbnailAdController(activity);
        controller.setAdSize(100, 60);
        ThumbnailAdController.State[] state = new ThumbnailAdController.State[1];
        // A one-element array acts as a mutable holder that the lambda can write into, so the test
        // can read the latest reported state.
        ThumbnailInAppImpl impl = new ThumbnailInAppImpl(controller, false, newState -> state[0] = newState);
        FloatingContainer container = new FloatingContainer(activity);
        impl.bindFloatingContainer(activity, container, new View(activity));
        // The container's position is read only after the implementation is asked to lay itself
        // out again.
        impl.onInvalidateLayout();
        Rect frame = visibleFrame(activity);
        assertEquals(frame.right - 110, container.getX(), 0);
        assertEquals(frame.bottom - 70, container.getY(), 0);

        touch(container, MotionEvent.ACTION_DOWN, 0, 0);
        // x = 30 is near the left edge, so the drop snaps horizontally.
        touch(container, MotionEvent.ACTION_MOVE, 30, 200);
        touch(container, MotionEvent.ACTION_UP, 30, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only x is checked: the left snap gives frame.left + 10, matching the margin used at the
        // other edges.
        assertEquals(frame.left + 10, container.getX(), 0);

        touch(container, MotionEvent.ACTION_DOWN, 0, 0);
        touch(container, MotionEvent.ACTION_MOVE, 30, 200);
        // A cancelled gesture must end like a release: the state returns to IDLE and the same
        // left-edge snap applies.
        touch(container, MotionEvent.ACTION_CANCEL, 30, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(ThumbnailAdController.State.IDLE, state[0]);
        assertEquals(frame.left + 10, container.getX(), 0);
    }

    /** Scaled size keeps the larger side and the desired aspect ratio; sizes of 1 or less keep the initial size. */
    @Test
    public void scaledSize() {
        // A desired ratio of 640:320 (2:1) applied to the larger side 300 gives a width of 300 and
        // a height of 300 / 2 = 150.
        assertEquals(new Point(300, 150), ThumbnailAdController.getScaledSize(new Point(300, 200), new Point(640, 320)));
        // A desired ratio of 10:30 (1:3) makes height the larger side: the height keeps 300 and
        // the width becomes 300 / 3 = 100.
        assertEquals(new Point(100, 300), ThumbnailAdController.getScaledSize(new Point(300, 200), new Point(10, 30)));
        assertEquals(new Point(300, 200), ThumbnailAdController.getScaledSize(new Point(300, 200), new Point(1, 1)));
    }

    /**
     * Gives the content root's visible rectangle in window coordinates; every expected thumbnail
     * position in these tests is measured from it.
     */
    private static Rect visibleFrame(Activity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        Rect rect = new Rect();
        // The `Point` argument is an output that `getGlobalVisibleRect` fills with the offset, so
        // its starting value does not affect the returned rect.
        root.getGlobalVisibleRect(rect, new Point(location[0], location[1]));
        return rect;
    }

    private static void touch(View view, int action, float rawX, float rawY) {
        // The given coordinates become the event's x and y. The event is not offset before it
        // reaches the view, so the raw coordinates the drag code reads carry the same values.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        // Dispatch is synchronous, so the event can be returned to the pool as soon as the call
        // returns.
        event.recycle();
    }
}
