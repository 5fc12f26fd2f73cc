package unnamed

import android.net.Uri
import java.net.URI

/** Parts and keys of media addresses; a key is the address without the "|Name=value" header suffixes the proxy reads. */
object UrlUtils {
    /** The host of the address, or null when it has none or does not parse. */
    fun host(url: String): String? = try {
        URI(url).host
    } catch (e: Exception) {
        null
    }

    /** Example: "http://a/b.m3u8|Referer=http://c/" gives "http://a/b.m3u8"; an empty address gives null. */
    @JvmStatic
    fun baseKey(url: String): String? = url.substringBefore('|').takeIf { it.isNotEmpty() }

    /** The key of a variant read from a proxied playlist: a proxy address ("/proxy/<id>/…") gives the address it serves. */
    @JvmStatic
    fun variantKey(url: String): String {
        val segments = Uri.parse(url).pathSegments
        val original = if (segments.size > 1 && segments[0] == "proxy") UrlRegistry.getEntry(segments[1])?.url else null
        return original?.let { baseKey(it) } ?: url
    }
}
