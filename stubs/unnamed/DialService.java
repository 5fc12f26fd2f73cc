/* Stand-in for the device-control library's app launcher capability. */
package unnamed;

import java.util.List;

public interface DialService extends Capability {
    interface ActiveAppListener extends ResponseListener<DialLaunchParams> { }
    interface AppListListener extends ResponseListener<List<DialLaunchParams>> { }
    interface LaunchListener extends ResponseListener<DialLaunchResult> { }

    void getActiveApp(ActiveAppListener listener);
    void launchApp(DialLaunchParams appInfo, Object params, LaunchListener listener);
}
