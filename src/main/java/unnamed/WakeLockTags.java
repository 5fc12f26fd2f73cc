/*
 * Tags of the wake locks the app holds (shown by the system's battery statistics).
 */
package unnamed;

public class WakeLockTags {
    public static final String WAKE_LOCK_TAG = "caster:casting";
}
