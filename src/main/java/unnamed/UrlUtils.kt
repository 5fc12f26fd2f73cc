package unnamed

/** Keys of media addresses: the address without the "|Name=value" header suffixes the proxy reads. */
object UrlUtils {
    /** Example: "http://a/b.m3u8|Referer=http://c/" gives "http://a/b.m3u8"; an empty address gives null. */
    @JvmStatic
    fun baseKey(url: String): String? = url.substringBefore('|').takeIf { it.isNotEmpty() }

    @JvmStatic
    fun variantKey(url: String): String = baseKey(url) ?: url
}
