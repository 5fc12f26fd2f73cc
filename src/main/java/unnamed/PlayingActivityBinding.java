/*
 * View binding of the player screen's layout (activity_playing).
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.air.caster.R;

import me.relex.circleindicator.CircleIndicator;

/**
 * Each field is looked up once by id in the inflated root; an id absent from activity_playing
 * leaves that field null.
 */
public final class PlayingActivityBinding {
    /**
     * The inflate cast needs the layout's root element to be a LinearLayout, else it throws
     * ClassCastException.
     */
    public final LinearLayout root;
    public final TextView title;
    public final TextView positionText;
    public final TextView durationText;
    public final ImageButton subtitleButton;
    public final ImageButton previousButton;
    public final ImageButton nextButton;
    public final ImageButton routeIcon;
    public final TextView routeLabel;
    public final ImageButton openButton;
    public final ImageButton skipButton;
    public final ImageButton playPauseButton;
    public final ImageButton stopButton;
    public final ImageButton rewindButton;
    public final ImageButton forwardButton;
    public final ImageButton jumpForwardButton;
    public final ImageButton jumpBackButton;
    public final ImageButton speedButton;
    public final ImageButton infoButton;
    public final ImageButton volumeButton;
    public final ImageButton triangleButton;
    public final ImageButton deviceMenuButton;
    public final ImageButton repeatButton;
    public final ImageButton audioTracksButton;
    /**
     * The pager and its indicator are only found here; wiring them together is left to the screen.
     */
    public final ViewPager bannerPager;
    public final CircleIndicator bannerIndicator;

    /**
     * findViewById infers its type from each field, so a view of another class under one of these
     * ids throws ClassCastException when assigned.
     */
    private PlayingActivityBinding(LinearLayout root) {
        this.root = root;
        title = root.findViewById(R.id.playing_title);
        positionText = root.findViewById(R.id.position_text);
        durationText = root.findViewById(R.id.duration_text);
        subtitleButton = root.findViewById(R.id.subtitle_button);
        previousButton = root.findViewById(R.id.previous_button);
        nextButton = root.findViewById(R.id.next_button);
        routeIcon = root.findViewById(R.id.route_icon);
        routeLabel = root.findViewById(R.id.route_label);
        openButton = root.findViewById(R.id.open_button);
        skipButton = root.findViewById(R.id.skip_button);
        playPauseButton = root.findViewById(R.id.play_pause_button);
        stopButton = root.findViewById(R.id.stop_button);
        rewindButton = root.findViewById(R.id.rewind_button);
        forwardButton = root.findViewById(R.id.forward_button);
        jumpForwardButton = root.findViewById(R.id.jump_forward_button);
        jumpBackButton = root.findViewById(R.id.jump_back_button);
        speedButton = root.findViewById(R.id.speed_button);
        infoButton = root.findViewById(R.id.info_button);
        volumeButton = root.findViewById(R.id.volume_button);
        triangleButton = root.findViewById(R.id.triangle_button);
        deviceMenuButton = root.findViewById(R.id.device_menu_button);
        repeatButton = root.findViewById(R.id.repeat_button);
        audioTracksButton = root.findViewById(R.id.audio_tracks_button);
        bannerPager = root.findViewById(R.id.banner_pager);
        bannerIndicator = root.findViewById(R.id.banner_indicator);
    }

    /**
     * With no parent and attachToRoot false, the root's XML layout params apply only once the
     * caller sets getRoot() as content or adds it to a parent.
     */
    public static PlayingActivityBinding inflate(LayoutInflater inflater) {
        return new PlayingActivityBinding((LinearLayout) inflater.inflate(R.layout.activity_playing, null, false));
    }

    /**
     * The same view as the root field, typed as View for callers that need only the content view.
     */
    public View getRoot() {
        return root;
    }
}
