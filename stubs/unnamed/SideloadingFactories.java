// Stand-in for the Yahoo Mobile SDK side-loading waterfall provider (not served): one waterfall item
// whose content is the request option "content", no network.
package unnamed;

import com.yahoo.ads.Waterfall;
import com.yahoo.ads.WaterfallProvider;

public final class SideloadingFactories {
    public static final class Factory implements ProviderRegistry.Factory {
        @Override
        public Provider newInstance(final android.content.Context context, final org.json.JSONObject config, final Object[] args) {
            return (WaterfallProvider) (options, timeout) -> {
                final Object content = options == null ? null : options.getParameters().get("content");
                return SsoWaterfallFactory.waterfall(SsoWaterfallFactory.item(content == null ? null
                        : new Waterfall.WaterfallItem.FetchResult(new AdRequestParams(content.toString()))));
            };
        }
    }
}
