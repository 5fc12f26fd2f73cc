// Stand-in for the Yahoo Mobile SDK platform helper (not served): the main process has no ":" suffix.
package unnamed;

import android.app.Application;

public final class PlatformUtils {
    public static boolean isMainProcess() {
        final String name = Application.getProcessName();
        return name == null || !name.contains(":");
    }
}
