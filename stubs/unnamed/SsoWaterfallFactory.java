// Stand-in for the Yahoo Mobile SDK SSP waterfall provider (not served). The files name no SSP host:
// this one POSTs {siteId, parameters} to the URL in Configuration com.yahoo.ads.core/sspUrl and reads
// {"items":[{"content":...} | {"error":...,"code":n}]} into waterfall items.
package unnamed;

import android.content.Context;

import com.yahoo.ads.Configuration;
import com.yahoo.ads.Waterfall;
import com.yahoo.ads.WaterfallProvider;
import com.yahoo.ads.YASAds;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * load reads the SSP URL from configuration (empty fails with code -1), POSTs the site id and any
 * request parameters as JSON, and maps each entry of the answer's items array to an item whose
 * fetch returns its content as request params, its error and code, or null for no fill. A non-200
 * status or other failure becomes an AdException with code -2.
 */
public final class SsoWaterfallFactory {
    public static final class Factory implements ProviderRegistry.Factory {
        @Override
        public Provider newInstance(final Context context, final JSONObject config, final Object[] args) {
            return (WaterfallProvider) SsoWaterfallFactory::load;
        }
    }

    static Waterfall load(final AdRequestOptions options, final int timeout) throws WaterfallProvider.AdException {
        final String url = Configuration.getString("com.yahoo.ads.core", "sspUrl", null);
        if (StringUtils.isEmpty(url)) {
            throw new WaterfallProvider.AdException(new AdError("SsoWaterfallFactory", "No SSP URL configured", -1));
        }
        final JSONArray items;
        HttpURLConnection connection = null;
        try {
            final JSONObject body = new JSONObject().put("siteId", YASAds.getSiteId());
            if (options != null && options.getParameters() != null) {
                body.put("parameters", new JSONObject(options.getParameters()));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new WaterfallProvider.AdException(new AdError("SsoWaterfallFactory",
                        "SSP answered " + connection.getResponseCode(), -2));
            }
            items = new JSONObject(StreamUtils.readString(connection.getInputStream(), "UTF-8")).getJSONArray("items");
        } catch (WaterfallProvider.AdException e) {
            throw e;
        } catch (Exception e) {
            throw new WaterfallProvider.AdException(new AdError("SsoWaterfallFactory", String.valueOf(e), -2));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final Waterfall.WaterfallItem[] waterfallItems = new Waterfall.WaterfallItem[items.length()];
        for (int i = 0; i < waterfallItems.length; i++) {
            final JSONObject item = items.optJSONObject(i);
            waterfallItems[i] = item(item.has("content") ? new Waterfall.WaterfallItem.FetchResult(new AdRequestParams(item.optString("content")))
                    : item.has("error") ? new Waterfall.WaterfallItem.FetchResult(new AdError("SSP", item.optString("error"), item.optInt("code"))) : null);
        }
        return waterfall(waterfallItems);
    }

    /** A waterfall item whose fetch gives the result (null: no fill). */
    static Waterfall.WaterfallItem item(final Waterfall.WaterfallItem.FetchResult result) {
        return new Waterfall.WaterfallItem() {
            @Override
            public Map<String, Object> getMetadata() {
                return Collections.emptyMap();
            }

            @Override
            public FetchResult fetch(final Ad ad) {
                return result;
            }
        };
    }

    static Waterfall waterfall(final Waterfall.WaterfallItem... items) {
        return new Waterfall() {
            @Override
            public Map<String, Object> getMetadata() {
                return Collections.emptyMap();
            }

            @Override
            public WaterfallItem[] getWaterfallItems() {
                return items;
            }
        };
    }
}
