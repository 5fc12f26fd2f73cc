/*
 * Image helpers for what is sent to a TV: a colour's alpha, and a local image scaled down to fit.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TemplateUtils {
    /** The alpha of an ARGB colour, 0..255. */
    public static int alpha(int color) {
        return Color.alpha(color);
    }

    /** The image file scaled to fit width x height (never up), as a JPEG in the cache; its path. */
    public static String scaleImage(String path, int width, int height) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new IOException("Not an image: " + path);
        float scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File out = File.createTempFile("scaled", ".jpg", AppUtils.getApplication().getCacheDir());
        try (OutputStream stream = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return out.getAbsolutePath();
    }
}
