/*
 * A pairing in progress with a device; ending it drops the pairing.
 */
package unnamed;

public interface PairingController {
    void disconnect();
}
