/*
 * Rotated copies of images for devices that cannot rotate: the image is read, turned and kept in
 * the cache folder, where the local server's /file mount serves it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

public class ImageProxy {
    /** The local path (under /file) of the image turned by `degrees`; runs on a worker thread. */
    public static String getRotatedImageUrl(String url, int degrees, Map<String, String> headers) throws IOException {
        Bitmap bitmap;
        try (InputStream in = url.startsWith("/") ? new java.io.FileInputStream(url) : new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Not an image " + url);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = new File(AppUtils.getApplication().getCacheDir(), "rotated-" + UrlEncoder.toId(url) + "-" + degrees + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return "/file" + Uri.encode(file.getAbsolutePath(), "/");
    }
}
