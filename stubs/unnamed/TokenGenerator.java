// Stand-in for the Yahoo Mobile SDK bidding token generator (not served): base64 of a small JSON
// (site id, time, privacy flags); null when it would exceed the size.
package unnamed;

import android.util.Base64;

import com.yahoo.ads.Configuration;
import com.yahoo.ads.YASAds;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenGenerator {
    public static String generate(final int maxSize) {
        try {
            final JSONObject token = new JSONObject()
                    .put("siteId", YASAds.getSiteId())
                    .put("ts", System.currentTimeMillis())
                    .put("ccpa", Configuration.getBoolean("com.yahoo.ads.core", "ccpaApplies", false))
                    .put("coppa", Configuration.getBoolean("com.yahoo.ads.core", "coppaApplies", false));
            final String encoded = Base64.encodeToString(token.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return encoded.length() <= maxSize ? encoded : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
