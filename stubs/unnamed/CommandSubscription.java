/* Stand-in for the device-control library's subscription to a named command. */
package unnamed;

import com.connectsdk.service.DeviceService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandSubscription<T> extends ServiceCommand<Object> implements ServiceSubscription<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public CommandSubscription(DeviceService service, String name, Object payload, ResponseListener<Object> listener) {
        super(service, name, payload, listener);
    }

    public String getName() { return getUrl(); }

    @Override public T addListener(T listener) {
        listeners.add(listener);
        return listener;
    }

    @Override public List<T> getListeners() { return listeners; }

    @Override public void unsubscribe() {
        service.getCommandProcessor().unsubscribe(this);
    }
}
