/*
 * Stand-in for the app's Samsung (Tizen) app launcher (unnamed/TizenLauncher.kt, issue
 * [protocols]'s; delete this when that file joins the build): it launches nothing.
 */
package unnamed;

public class TizenLauncher {
    public static void launch(ConnectableDevice dialDevice, String callbackAddress) {
        AppUtils.log("Tizen launch on " + dialDevice + " for " + callbackAddress);
    }
}
