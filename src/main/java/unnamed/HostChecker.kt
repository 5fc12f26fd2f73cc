package unnamed

import java.net.InetAddress

/** Tells hosts on this device or its local network, which the download worker fetches directly. */
object HostChecker {
    private val IP_LITERAL = Regex("^[0-9.]+$|^\\[?[0-9a-fA-F:]+]?$")

    /** Loopback, site-local and link-local addresses, "localhost" and ".local" names; no DNS lookup. */
    fun isPrivate(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        if (host.equals("localhost", true) || host.endsWith(".local", true)) return true
        if (!IP_LITERAL.matches(host)) return false
        val address = InetAddress.getByName(host.trim('[', ']'))
        return address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress
    }
}
