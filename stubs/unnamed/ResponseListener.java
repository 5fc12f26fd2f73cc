/* Stand-in for the device-control library's response listener. */
package unnamed;

public interface ResponseListener<T> {
    void onSuccess(T object);
    void onError(ServiceError error);
}
