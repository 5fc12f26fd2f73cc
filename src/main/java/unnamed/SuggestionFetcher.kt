/*
 * Fetches search suggestions over HTTP from Google's or Baidu's suggestion endpoint and returns
 * them as a list of strings. fetchSuggestions builds the request URL, may send it to another host
 * through toServer, and adds cookies unless AppConfig disables them. It then reads the whole body
 * and parses it according to the engine. The locale country and language are cached in the
 * companion object and shared by every instance. Network and JSON errors are logged rather than
 * thrown.
 */
package unnamed

import android.util.Log
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SuggestionFetcher {

    /**
     * On a malformed URL or an I/O error the list comes back empty; on a JSON error it keeps any
     * entries added before the failure.
     */
    fun fetchSuggestions(query: String): ArrayList<String> {
        val results = ArrayList<String>()
        val jsonResults = StringBuilder()
        val searchEngine = getSearchEngine() ?: SearchEngine.GOOGLE
        val isBaidu = searchEngine == SearchEngine.BAIDU

        var urlConnection: HttpURLConnection? = null
        var inputStreamReader: InputStreamReader? = null

        try {
            val baseUrlStr = if (isBaidu) {
                "https://suggestion.baidu.com/su?cb=window.baidu.sug&wd="
            } else {
                "https://suggestqueries.google.com/complete/search?client=chrome&q="
            }

            val builder = StringBuilder(baseUrlStr)
            builder.append(URLEncoder.encode(query, "utf8"))
            // Only Google requests get the gl and hl parameters.
            if (baseUrlStr == "https://suggestqueries.google.com/complete/search?client=chrome&q=") {
                // The default locale is read on the first Google request only, and later calls
                // reuse the cached country and language.
                if (DEFAULT_LOCALE == null) {
                    DEFAULT_LOCALE = Locale.getDefault()
                    if (DEFAULT_LOCALE != null) {
                        country = DEFAULT_LOCALE?.country
                        language = DEFAULT_LOCALE?.language
                    }
                }
                if (country != null) {
                    builder.append("&gl=$country")
                }
                if (language != null) {
                    builder.append("&hl=$language")
                }
            }
            // toServer runs after the query is appended, so the path and query stay and only the
            // scheme and host can change.
            val url = URL(toServer(builder.toString()))
            urlConnection = url.openConnection() as HttpURLConnection

            if (!AppConfig.DISABLE_COOKIES) {
                urlConnection.setRequestProperty(
                        "Cookie",
                        CookieUtils.getCookies(url.toString())
                )
            }

            val `in` = urlConnection.inputStream
            // The charset comes from the Content-Type header, with ISO-8859-1 used when getCharset
            // returns null.
            inputStreamReader = InputStreamReader(`in`, NetworkUtils.getCharset(urlConnection.getHeaderField("Content-Type")) ?: "ISO-8859-1")

            val buff = CharArray(1024)
            var read: Int
            while (true) {
                read = inputStreamReader.read(buff)
                if (read == -1) break
                // Only the characters read in this pass are appended, so stale buffer contents
                // from an earlier, longer read are not copied.
                jsonResults.appendRange(buff, 0, read)
            }
        } catch (e: MalformedURLException) {
            Log.e(className, "Error processing Places API URL", e)
            return results
        } catch (e: IOException) {
            Log.e(className, "Error connecting to Places API", e)
            return results
        } finally {
            // The finally block also runs on the early returns in the catch blocks, so the
            // connection is released on every path.
            urlConnection?.disconnect()
            if (inputStreamReader != null) {
                IoUtils.closeQuietly(inputStreamReader)
            }
        }

        try {
            if (isBaidu) {
                // Baidu wraps the JSON object in a callback, so cut out the object itself
                var body = jsonResults.toString()
                // This keeps the text from the first "{" through the last "}", dropping the
                // callback wrapper around it. A reply without them (an error page, an empty body)
                // stays whole and fails below as JSON.
                val start = body.indexOf("{")
                // lastIndexOf gives -1 when there is no "}", so end becomes 0 and the range check
                // below fails.
                val end = body.lastIndexOf("}") + 1
                if (start in 0 until end) {
                    body = body.substring(start, end)
                }
                val jsObj = JSONObject(body)
                // A Baidu reply without "s" gives an empty list and no error.
                if (jsObj.has("s")) {
                    val baiduJsonResponse = jsObj.getJSONArray("s")
                    for (i in 0..baiduJsonResponse.length() - 1) {
                        results.add(baiduJsonResponse.getString(i))
                    }
                }
            } else {
                // Google replies with a JSON array whose element 1 holds the suggestion strings;
                // the other elements are ignored.
                val googleJsonResponse = JSONArray(jsonResults.toString()).getJSONArray(1)
                for (i in 0..googleJsonResponse.length() - 1) {
                    results.add(googleJsonResponse.getString(i))
                }
            }
        } catch (e: JSONException) {
            Log.e(className, "Cannot process JSON results $jsonResults", e)
            AppUtils.reportException(e)
        }

        return results
    }

    companion object {
        private val className = SuggestionFetcher::class.java.name
        private val simpleName = SuggestionFetcher::class.java.simpleName

        private var country: String? = null
        private var language: String? = null
        private var DEFAULT_LOCALE: Locale? = null

        /** Remote setting: the scheme and host ("http://127.0.0.1:8080") that both engines' addresses go to instead. */
        const val SERVER_KEY = "suggestions_server"

        private fun toServer(address: String): String =
            RemoteConfig.getInstance()?.getString(SERVER_KEY)?.takeIf { it.isNotBlank() }
                ?.let { it + address.substring(address.indexOf('/', "https://".length)) } ?: address
    }
}
