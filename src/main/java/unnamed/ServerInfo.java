/*
 * The local server as the devices on the network reach it.
 */
package unnamed;

public class ServerInfo {
    /** "http://<this device's address>:<port>/". */
    public static String localUrl() {
        return "http://" + CookieUtils.getLocalAddress(true) + ":" + AppUtils.getPort() + "/";
    }
}
