/* Stand-in for the device-control library's subscription. */
package unnamed;

import java.util.List;

public interface ServiceSubscription<T> {
    T addListener(T listener);
    List<T> getListeners();
    void unsubscribe();
}
