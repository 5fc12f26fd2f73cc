/*
 * Short state descriptions appended to log lines about the casting notification's service.
 */
package unnamed;

public class Diagnostics {
    /** The calling thread and whether the app is in the foreground. */
    public static String summary() {
        return " [" + Thread.currentThread().getName() + ", foreground " + AppConfig.isAppInForeground(AppUtils.getApplication()) + "]";
    }

    /** The summary with the app's process id. */
    public static String describe() {
        return "pid " + android.os.Process.myPid() + summary();
    }
}
