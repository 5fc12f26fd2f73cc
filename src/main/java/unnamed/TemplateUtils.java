/*
 * Bitmap helpers for the images the app shows outside its screens (notification artwork).
 */
package unnamed;

import android.graphics.Bitmap;

public class TemplateUtils {
    /** Scales the bitmap so its longer side is size pixels, keeping its proportions. */
    public static Bitmap scaleBitmap(int size, Bitmap bitmap, boolean filter) {
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
    }
}
