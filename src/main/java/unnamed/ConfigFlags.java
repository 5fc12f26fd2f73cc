/*
 * Feature flags of the app, each on unless the remote setting of its name says "false".
 */
package unnamed;

public enum ConfigFlags {
    CAST_ENABLED("cast_enabled");

    private final String key;

    ConfigFlags(String key) {
        this.key = key;
    }

    public boolean isEnabled() {
        return !"false".equals(RemoteConfig.getInstance().getString(key));
    }
}
