// Stand-in for a Yahoo Mobile SDK viewability rule factory (not served): the rule itself is not rebuilt.
package unnamed;

public final class StaticViewabilityRule implements Provider {
    public static final class Factory implements ProviderRegistry.Factory {
        @Override
        public Provider newInstance(final android.content.Context context, final org.json.JSONObject config, final Object[] args) {
            return new StaticViewabilityRule();
        }
    }
}
