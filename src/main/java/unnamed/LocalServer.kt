package unnamed

import java.net.Inet4Address
import java.net.NetworkInterface

/** Addresses of the app's local HTTP server (AppUtils.getPort()), on loopback and on the LAN. */
object LocalServer {
    fun loopbackAddressPrefix(): String = "http://127.0.0.1:${AppUtils.getPort()}/"

    /** On the first site-local IPv4 address of this device; the loopback prefix when there is none. */
    fun lanAddressPrefix(): String {
        val address = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?: return loopbackAddressPrefix()
        return "http://${address.hostAddress}:${AppUtils.getPort()}/"
    }
}
