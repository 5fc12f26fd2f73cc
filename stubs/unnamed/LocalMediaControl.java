/* Stand-in for the device-control library's media control of media played on the phone itself. */
package unnamed;

public interface LocalMediaControl extends MediaControl {
}
