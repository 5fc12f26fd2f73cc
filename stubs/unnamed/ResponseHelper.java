/*
 * Stand-in for the device-control library's helpers: listeners told on the main thread, and the
 * local address to send from.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ResponseHelper {
    public static final String TAG = "Connect SDK";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static <T> void success(final ResponseListener<T> listener, final Object result) {
        if (listener != null) post(() -> listener.onSuccess((T) result));
    }

    public static void error(final ResponseListener<?> listener, final ServiceError error) {
        if (listener != null) post(() -> listener.onError(error));
    }

    /** The address of the given text, or null when it is none. */
    public static InetAddress sourceAddress(String ip) {
        try {
            return ip == null ? null : InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
