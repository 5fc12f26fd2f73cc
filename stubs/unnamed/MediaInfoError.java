/* Stand-in for the device-control library's error: the device has no media information. */
package unnamed;

public class MediaInfoError extends ServiceError {
    public MediaInfoError(String message) {
        super(404, message);
    }
}
