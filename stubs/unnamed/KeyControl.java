/* Stand-in for the device-control library's key control capability (a marker: its keys are the service's own). */
package unnamed;

public interface KeyControl extends Capability {
}
