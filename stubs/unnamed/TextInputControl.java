/* Stand-in for the device-control library's text input capability (a marker: its calls are the service's own). */
package unnamed;

public interface TextInputControl extends Capability {
}
