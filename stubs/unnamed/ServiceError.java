/* Stand-in for the device-control library's command error. */
package unnamed;

/**
 * Error holding a code, message and payload; unknown() uses code 0, unsupported() 503.
 */
public class ServiceError extends Error {
    private final int code;
    private final Object payload;

    public ServiceError(int code, String message, Object payload) {
        super(message);
        this.code = code;
        this.payload = payload;
    }

    public ServiceError(int code, String message) {
        this(code, message, null);
    }

    public static ServiceError unknown() {
        return new ServiceError(0, "Unknown error");
    }

    public static ServiceError unsupported() {
        return new ServiceError(503, "Not supported");
    }

    /** An HTTP status as an error. */
    public static ServiceError fromCode(int code) {
        return new ServiceError(code, "HTTP " + code);
    }

    public int getCode() { return code; }
    public Object getPayload() { return payload; }
}
