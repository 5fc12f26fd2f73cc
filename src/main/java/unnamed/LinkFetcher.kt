/*
 * Asks a remotely configured link service for the stream links of one video id over a blocking
 * OkHttp call. It turns the JSON answer into StreamExtractor.StreamInfo entries, keeping only keys
 * listed in knownItags and typing them through formatsByItag. Both tables and baseUrl are built
 * once, when the object is first used. State is shared across calls: serviceStatus records how the
 * latest fetchLinks call ended, and failedIds makes any id that failed once return an empty list
 * from then on without a request.
 */
package unnamed

import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.HashMap
import java.util.Locale
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object LinkFetcher {

    private val TAG = LinkFetcher::class.java.simpleName

    /**
     * Reset to null when a fresh attempt starts. Set to "pastServiceFailure" for an id that failed
     * before, "serviceNoCache" once a response with a "link" object is parsed, and "serviceFailed"
     * when the call threw or returned no usable "link" object.
     */
    @JvmField
    var serviceStatus: String? = null

    /**
     * Only response keys in this list become links, so keys such as 36, 13 or 160 have a type in
     * formatsByItag but are still dropped.
     */
    private val knownItags = listOf(38, 37, 22, 18, 84, 83, 82, 35, 34, 6, 5, 46, 45, 44, 43, 102, 101, 100, 85, 139, 140, 141)

    /**
     * Public and mutable; a key without an entry gets the type "" in fetchLinks.
     */
    val formatsByItag: MutableMap<Int, String> = HashMap<Int, String>()

    // ids whose lookup failed before; they are not requested again
    private val failedIds = ArrayList<String>()

    /**
     * Ends in "&id=", so fetchLinks appends the id directly; it stays "" if encoding throws below.
     */
    private var baseUrl: String = ""

    init {
        try {
            var racGeo = ""
            val locale = Locale.getDefault()
            if (locale != null) {
                racGeo = "&geo=" + locale.getCountry()
            }

            baseUrl = UrlEncoder.encode("") + UrlEncoder.encode("") + racGeo + "&id="
        } catch (e: UnsupportedEncodingException) {
            // The URL is then built from the service address and the id alone.
            AppUtils.reportException(e)
        }

        formatsByItag.put(Integer.valueOf(36), "video/3gp")
        formatsByItag.put(Integer.valueOf(13), "video/3gp")
        formatsByItag.put(Integer.valueOf(17), "video/3gp")

        formatsByItag.put(Integer.valueOf(5), "video/flv")
        formatsByItag.put(Integer.valueOf(6), "video/flv")
        formatsByItag.put(Integer.valueOf(34), "video/flv")
        formatsByItag.put(Integer.valueOf(35), "video/flv")

        formatsByItag.put(Integer.valueOf(18), "video/mp4")
        formatsByItag.put(Integer.valueOf(22), "video/mp4")
        formatsByItag.put(Integer.valueOf(37), "video/mp4")
        formatsByItag.put(Integer.valueOf(160), "video/mp4")
        formatsByItag.put(Integer.valueOf(133), "video/mp4")
        formatsByItag.put(Integer.valueOf(134), "video/mp4")
        formatsByItag.put(Integer.valueOf(135), "video/mp4")
        formatsByItag.put(Integer.valueOf(136), "video/mp4")
        formatsByItag.put(Integer.valueOf(137), "video/mp4")

        //audio
        formatsByItag.put(Integer.valueOf(139), "audio/m4a")
        formatsByItag.put(Integer.valueOf(140), "audio/m4a")
        formatsByItag.put(Integer.valueOf(141), "audio/m4a")
        formatsByItag.put(Integer.valueOf(38), "video/mp4")
        formatsByItag.put(Integer.valueOf(83), "video/mp4")
        formatsByItag.put(Integer.valueOf(82), "video/mp4")
        formatsByItag.put(Integer.valueOf(85), "video/mp4")
        formatsByItag.put(Integer.valueOf(84), "video/mp4")

        formatsByItag.put(Integer.valueOf(43), "video/webm")
        formatsByItag.put(Integer.valueOf(44), "video/webm")
        formatsByItag.put(Integer.valueOf(45), "video/webm")
        formatsByItag.put(Integer.valueOf(46), "video/webm")

        formatsByItag.put(Integer.valueOf(100), "video/webm")
        formatsByItag.put(Integer.valueOf(101), "video/webm")
        formatsByItag.put(Integer.valueOf(102), "video/webm")

        formatsByItag.put(Integer.valueOf(248), "video/webm")
        formatsByItag.put(Integer.valueOf(264), "video/mp4")
        formatsByItag.put(Integer.valueOf(271), "video/webm")
        formatsByItag.put(Integer.valueOf(266), "video/mp4")
        formatsByItag.put(Integer.valueOf(138), "video/mp4")
        formatsByItag.put(Integer.valueOf(313), "video/webm")

    }

    /**
     * @param id YouTube video ID
     * @param headers Headers to send
     * @param userAgent User-Agent header, skipped when blank
     */
    @JvmStatic
    fun fetchLinks(id: String,
                   headers: MutableMap<String, String>,
                   userAgent: String?): List<StreamExtractor.StreamInfo> {
        if (failedIds.contains(id)) {
            serviceStatus = "pastServiceFailure"
            Log.w(TAG, "Failed id $id")
            return ArrayList<StreamExtractor.StreamInfo>()
        } else {
            serviceStatus = null
            // Ids of length 11 log null as the third value; any other id is logged itself, with
            // its length always logged.
            val idT = if (id.length == 11) null else id
            AppUtils.logEvent("yt_with_service_only", "" + id.length, idT)
        }

        val client = CookieUtils.createClient()

        // Stays null unless the body holds a "link" key, so a null body or a missing key is
        // treated as a failure below.
        var links: ArrayList<StreamExtractor.StreamInfo>? = null

        try {
            val builder = Request.Builder()
                    .get()
            // Without a service address this is no valid URL: the call fails here like any other.
            builder.url(getServiceAddress() + baseUrl + id)

            // header replaces any earlier User-Agent, while addHeader below appends, so a
            // "User-Agent" entry in headers is sent alongside this one.
            if (!userAgent.isNullOrBlank()) {
                builder.header("User-Agent", userAgent)
            }
            for (key in headers.keys) {
                headers[key]?.let { builder.addHeader(key, it) }
            }

            val request = builder.build()
            val call = client.newCall(request)

            // Blocks the calling thread until the service answers.
            val response = call.execute()
            val body = response.body
            if (body == null) {
                Log.w(TAG, "Body is null")
            } else {
                val json = JSONObject(body.string())

                val title = json.optString("title")
                val thumb = json.optString("thumb")

                if (json.has("link")) {
                    links = java.util.ArrayList()

                    // Each key is expected to be a number, and its array's first element is the
                    // link.
                    val obj = json.getJSONObject("link")
                    val names = obj.names()
                    // A link object without keys has no names (null): no links.
                    val max = names?.length() ?: 0
                    for (i in 0..max-1) {
                        val key = names.getString(i)
                        val array = obj.getJSONArray(key)

                        // An empty array throws JSONException here, which discards every link
                        // collected so far, not just this entry.
                        val link = array.getString(0)
                        // A key that is not a number keeps -1, which is not in knownItags, so it
                        // is skipped just below.
                        var iTag = -1
                        try {
                            iTag = Integer.parseInt(key)
                        } catch (ex: NumberFormatException) {
                            Log.w(TAG, "Unable to convert number $key", ex)
                        }

                        if (!knownItags.contains(iTag)) {
                            continue
                        }

                        var type = formatsByItag[iTag]
                        if (type.isNullOrBlank()) {
                            type = ""
                        } else {
                            // ENGLISH keeps lowercasing independent of the device locale's casing
                            // rules.
                            type = type.toLowerCase(Locale.ENGLISH)
                        }

                        var ok = true
                        // a negative itag is only kept when a non-empty second entry follows
                        if (iTag < 0) {
                            ok = array.length() > 1 && !TextUtils.isEmpty(array.getString(1))
                        }

                        if (ok) {
                            links.add(StreamExtractor.StreamInfo(iTag, link, type, title, -1, thumb, false, false, -1, -1, HashMap()))
                        }
                    }

                    // Set even when no entry passed the filters; an empty list then counts as
                    // success and the id is not marked failed.
                    serviceStatus = "serviceNoCache"
                }
            }
        } catch (e: IOException) {
            // IllegalArgumentException covers, among others, a request URL that OkHttp cannot
            // parse.
            links = null
            Log.w(TAG, "Error making call for $id", e)
        } catch (e: JSONException) {
            links = null
            Log.w(TAG, "Error making call for $id", e)
        } catch (e: IllegalArgumentException) {
            links = null
            Log.w(TAG, "Error making call for $id", e)
        } finally {
            // Logged on every path, including failures, before the result is returned.
            AppUtils.logEvent("yt_serv_made_call", id, null)
        }

        if (links != null) {
            return links
        } else {
            // The failure is remembered, so later calls for this id return at once. The empty list
            // matches an empty success, and only serviceStatus tells the two apart.
            serviceStatus = "serviceFailed"
            failedIds.add(id)
            return ArrayList<StreamExtractor.StreamInfo>()
        }
    }

    /** Remote setting: the link service's address, to which "&geo=<country>&id=<id>" is appended; blank by default. */
    const val SERVICE_KEY = "yt_links_service"

    /**
     * Falls back to "" when there is no RemoteConfig instance or no value for the key.
     */
    private fun getServiceAddress(): String = RemoteConfig.getInstance()?.getString(SERVICE_KEY) ?: ""

    /**
     * Expires strictly more than one hour after timestampMillis, which defaults to creation time.
     * With a timestamp of 0, isExpired turns true once the clock passes 3,600,000 ms.
     */
    class CachedLinks(private val id: String, val links: List<StreamExtractor.StreamInfo>, private val timestampMillis: Long = System.currentTimeMillis()) {
        val isExpired: Boolean
            get() = timestampMillis + DateUtils.HOUR_IN_MILLIS < System.currentTimeMillis()
    }
}
