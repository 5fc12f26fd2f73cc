/*
 * Answers of the local server's servlets: errors, CORS headers, and streams with byte ranges.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseUtils {
    private static final String TAG = "ResponseUtils";

    /** An inclusive byte range; last < first means the range asked for cannot be served. */
    public static class ByteRange {
        public final long first;
        public final long last;

        public ByteRange(long first, long last) {
            this.first = first;
            this.last = last;
        }
    }

    public static void addDefaultHeaders(HttpServletResponse res) {
        res.setHeader("Access-Control-Allow-Origin", "*");
        res.setHeader("Access-Control-Allow-Methods", "GET, POST, HEAD, OPTIONS");
    }

    public static void sendError(HttpServletResponse res, int code) {
        if (res.isCommitted()) {
            Log.w(TAG, "Response already sent, dropping error " + code);
            return;
        }
        res.reset();
        addDefaultHeaders(res);
        res.setStatus(code);
    }

    public static void sendMethodNotAllowed(HttpServletResponse res, String method) {
        Log.w(TAG, "Method not allowed " + method);
        sendError(res, HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        res.setHeader("Allow", "GET, HEAD, OPTIONS");
    }

    /**
     * The request's single "bytes=" range within a resource of the given length; null when there
     * is none, the length is unknown, or the header cannot be read (the whole resource is served).
     */
    public static ByteRange parseRange(HttpServletRequest req, long length) {
        String header = req.getHeader("Range");
        if (header == null || length < 0 || !header.startsWith("bytes=") || header.contains(",")) {
            return null;
        }
        String[] bounds = header.substring(6).trim().split("-", -1);
        try {
            if (bounds.length != 2) {
                return null;
            }
            if (bounds[0].isEmpty()) {
                long suffix = Long.parseLong(bounds[1]);
                return suffix > 0 ? new ByteRange(Math.max(0, length - suffix), length - 1) : new ByteRange(length, -1);
            }
            long first = Long.parseLong(bounds[0]);
            long last = bounds[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1]), length - 1);
            return first < length && first <= last ? new ByteRange(first, last) : new ByteRange(first, -1);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sends a stream. The stream holds {@code length} bytes (-1: unknown) and, with a range, is
     * already that range of a resource of {@code totalLength} bytes, unless {@code skipToRange}:
     * then it holds the whole resource and is read from the range's first byte. {@code code} is
     * the status without a range; a range answers 206, or 416 when it cannot be served.
     */
    public static void serveStream(HttpServletRequest req, HttpServletResponse res, boolean headRequest, InputStream in,
            long length, ByteRange range, String contentType, String lastModified, String date, int code,
            long totalLength, boolean skipToRange, int bufferSize) throws IOException {
        res.setHeader("Access-Control-Allow-Origin", "*");
        res.setHeader("Accept-Ranges", "bytes");
        if (range != null && range.last < range.first) {
            res.setHeader("Content-Range", "bytes */" + totalLength);
            res.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return;
        }
        if (contentType != null) {
            res.setContentType(contentType);
        }
        if (lastModified != null) {
            res.setHeader("Last-Modified", lastModified);
        }
        if (date != null) {
            res.setHeader("Date", date);
        }
        long count = length;
        if (range != null) {
            count = range.last - range.first + 1;
            res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            res.setHeader("Content-Range", "bytes " + range.first + "-" + range.last + "/" + (totalLength < 0 ? "*" : totalLength));
            if (skipToRange && in.skip(range.first) != range.first) {
                throw new IOException("Unable to skip to " + range.first);
            }
        } else {
            res.setStatus(code);
        }
        // a HEAD answer tells the length; other answers without a body (OPTIONS) must not
        if (count >= 0 && (!headRequest || "HEAD".equals(req.getMethod()))) {
            res.setContentLengthLong(count);
        }
        if (headRequest) {
            return;
        }
        OutputStream out = res.getOutputStream();
        byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 64 * 1024];
        long left = count < 0 ? Long.MAX_VALUE : count;
        int read;
        while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
            out.write(buffer, 0, read);
            left -= read;
        }
        out.flush();
    }

    /** Sends a local file (404 when it is missing), with ranges. */
    public static void serveFile(HttpServletRequest req, HttpServletResponse res, File file, String contentType) throws IOException {
        if (!file.isFile()) {
            sendError(res, HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        boolean headRequest = "HEAD".equalsIgnoreCase(req.getMethod());
        try (InputStream in = new FileInputStream(file)) {
            serveStream(req, res, headRequest, in, file.length(), parseRange(req, file.length()), contentType, null, null,
                    HttpServletResponse.SC_OK, file.length(), true, 0);
        }
    }
}
