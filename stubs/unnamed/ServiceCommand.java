/* Stand-in for the device-control library's service command, sent through its service's processor. */
package unnamed;

import com.connectsdk.service.DeviceService;

public class ServiceCommand<T> {
    public interface Processor {
        void unsubscribe(CommandSubscription<?> subscription);
        void sendCommand(ServiceCommand<?> command);
    }

    protected final DeviceService service;
    private final String url;
    private final Object payload;
    private final ResponseListener<T> listener;
    private String method = "POST";

    public ServiceCommand(DeviceService service, String url, Object payload, ResponseListener<T> listener) {
        this.service = service;
        this.url = url;
        this.payload = payload;
        this.listener = listener;
    }

    public void send() {
        service.getCommandProcessor().sendCommand(this);
    }

    public String getUrl() { return url; }
    public Object getPayload() { return payload; }
    public ResponseListener<T> getListener() { return listener; }
    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
}
