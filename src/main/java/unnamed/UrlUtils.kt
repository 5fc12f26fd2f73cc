package unnamed

import java.net.URI

/** Parts of addresses. */
object UrlUtils {
    /** The host of the address, or null when it has none or does not parse. */
    fun host(url: String): String? = try {
        URI(url).host
    } catch (e: Exception) {
        null
    }
}
