/*
 * Trace sections around the server's work (seen in a system trace).
 */
package unnamed;

import android.os.Trace;

public class TraceUtils {
    public static void begin(String name) {
        Trace.beginSection(name);
    }

    /** Ends the section begun last on this thread; the name says which, for the reader. */
    public static void end(String name) {
        Trace.endSection();
    }
}
