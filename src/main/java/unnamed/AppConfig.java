/*
 * App-wide flags.
 */
package unnamed;

public class AppConfig {
    /** True once a screen has set its own result, so that Intro.finish() leaves it alone. */
    public static boolean resultHandled;
}
