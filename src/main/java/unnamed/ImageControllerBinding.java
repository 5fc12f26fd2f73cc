/*
 * View binding of the image remote's layout (image_controller).
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.air.caster.R;

/**
 * Looks up each view of the image_controller layout once by id, so callers use these fields rather
 * than repeating findViewById.
 */
public final class ImageControllerBinding {
    public final LinearLayout root;
    public final Toolbar toolbar;
    public final FrameLayout adLayout;
    public final ImageView imageView;
    public final TextView mediaTitle;
    public final ImageButton zoomOut;
    public final ImageButton zoomIn;
    public final ImageButton next;
    public final ImageButton previous;
    public final ImageButton rotateCcw;
    public final ImageButton rotateCw;
    public final ImageButton help;
    public final Button removeAdsButton;
    public final ImageButton slideshowDialogButton;

    private ImageControllerBinding(LinearLayout root) {
        this.root = root;
        // findViewById returns null for an id that the inflated layout does not contain, so a
        // missing view shows up as a null field.
        toolbar = root.findViewById(R.id.toolbar);
        adLayout = root.findViewById(R.id.b);
        imageView = root.findViewById(R.id.image_view);
        mediaTitle = root.findViewById(R.id.media_title);
        zoomOut = root.findViewById(R.id.f5);
        zoomIn = root.findViewById(R.id.e5);
        next = root.findViewById(R.id.G1);
        previous = root.findViewById(R.id.h2);
        rotateCcw = root.findViewById(R.id.B2);
        rotateCw = root.findViewById(R.id.C2);
        help = root.findViewById(R.id.a1);
        removeAdsButton = root.findViewById(R.id.x2);
        slideshowDialogButton = root.findViewById(R.id.T2);
    }

    public static ImageControllerBinding inflate(LayoutInflater inflater) {
        // Inflating with no parent means the root's layout parameters from the XML are not
        // applied. The cast throws if the layout's root is not a LinearLayout.
        return new ImageControllerBinding((LinearLayout) inflater.inflate(R.layout.image_controller, null, false));
    }

    public View getRoot() {
        return root;
    }
}
