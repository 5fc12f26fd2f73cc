/* Stand-in for the device-control library's miscellaneous capability marker. */
package unnamed;

public interface MiscCapability extends Capability {
}
