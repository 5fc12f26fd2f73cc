// Stand-in for the Yahoo Mobile SDK side-loading waterfall provider (not served): one waterfall item
// whose content is the request option "content", no network.
package unnamed;

import com.yahoo.ads.Waterfall;
import com.yahoo.ads.WaterfallProvider;

import java.util.Collections;
import java.util.Map;

public final class SideloadingFactories {
    public static final class Factory implements ProviderRegistry.Factory {
        @Override
        public Provider newInstance(final android.content.Context context, final org.json.JSONObject config, final Object[] args) {
            return (WaterfallProvider) (options, timeout) -> {
                final Object content = options == null ? null : options.getParameters().get("content");
                final Waterfall.WaterfallItem item = new Waterfall.WaterfallItem() {
                    @Override
                    public Map<String, Object> getMetadata() {
                        return Collections.emptyMap();
                    }

                    @Override
                    public FetchResult fetch(final Ad ad) {
                        return content == null ? null : new FetchResult(new AdRequestParams(content.toString()));
                    }
                };
                return new Waterfall() {
                    @Override
                    public Map<String, Object> getMetadata() {
                        return Collections.emptyMap();
                    }

                    @Override
                    public WaterfallItem[] getWaterfallItems() {
                        return new WaterfallItem[] {item};
                    }
                };
            };
        }
    }
}
