/*
 * The mount /thumbnail/*: a JPEG thumbnail of a local image or video, at most the width asked
 * (/thumbnail/<width>/<absolute path>).
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers /thumbnail/<width>/<path> requests. doGet reads the width and path, decodes the image or
 * takes a frame from the video, scales it down, and sends it as a JPEG through
 * ResponseUtils.serveStream. Any failure gives 404.
 */
public class ThumbnailServlet extends HttpServlet {
    private static final String TAG = "ThumbnailServlet";
    private static final int LARGEST_SIZE = 512;

    public static int getLargestSize() {
        return LARGEST_SIZE;
    }

    /** The address of the file's thumbnail; absolute: with the server's address, else the path alone. */
    public static String createThumbnailAddress(String path, int width, boolean absolute) {
        // Uri.encode keeps "/" so the path stays as segments; width 800 with "/sdcard/a b.jpg"
        // gives "/thumbnail/512/sdcard/a%20b.jpg".
        String address = "/thumbnail/" + Math.min(width, LARGEST_SIZE) + Uri.encode(path, "/");
        return absolute ? AppUtils.getApplication().toAbsoluteUrl(address) : address;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String info = req.getPathInfo();
        // Searching from index 1 skips the leading slash; "/200/sdcard/v.mp4" gives slash 4, width
        // "200" and path "/sdcard/v.mp4".
        int slash = info == null ? -1 : info.indexOf('/', 1);
        Bitmap bitmap = null;
        if (slash > 0) {
            try {
                // A width that is not a number throws NumberFormatException, which is caught below
                // as a RuntimeException and ends in 404.
                int width = Math.min(Integer.parseInt(info.substring(1, slash)), LARGEST_SIZE);
                String path = info.substring(slash);
                bitmap = MediaUtils.isImage(StreamUtils.getExtension(path)) ? decodeImage(path, width) : videoFrame(path, width);
                if (bitmap != null && bitmap.getWidth() > width) {
                    // Integer math keeps the aspect ratio: 1024x768 at width 200 becomes 200x150.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "No thumbnail for " + info, e);
            }
        }
        if (bitmap == null) {
            ResponseUtils.sendError(res, HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        // The range is passed as null, so a Range header is ignored and the whole JPEG is sent
        // with 200.
        ResponseUtils.serveStream(req, res, "HEAD".equals(req.getMethod()), new ByteArrayInputStream(jpeg.toByteArray()),
                jpeg.size(), null, "image/jpeg", null, null, HttpServletResponse.SC_OK, jpeg.size(), false, 0);
    }

    /** The image, decoded at the smallest power-of-two reduction still at least the width. */
    private static Bitmap decodeImage(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the reduced width still reaches the target; outWidth 4000
        // at width 512 stops at 4, about 1000 wide, and doGet scales the rest.
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(String path, int width) {
        MediaMetadataRetriever retriever = MediaUtils.createMetadataRetriever();
        try {
            // The finally block releases the retriever even when setDataSource throws.
            retriever.setDataSource(path);
            return retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, width);
        } finally {
            MediaUtils.releaseRetriever(retriever);
        }
    }
}
