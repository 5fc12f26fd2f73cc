/*
 * A callback without arguments, told when something the caller waits for has happened.
 */
package unnamed;

public class Notifier {
    public interface Listener {
        void onNotify();
    }
}
