/*
 * Reported when the Cast framework cannot start (no Google Play services, or no cast context).
 */
package unnamed;

public class PlayServicesException extends Exception {
    public PlayServicesException(String message) {
        super(message);
    }
}
