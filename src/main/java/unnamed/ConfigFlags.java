/*
 * Feature flags of the app, each on unless the remote setting of its name says "false".
 */
package unnamed;

public enum ConfigFlags {
    CAST_ENABLED("cast_enabled"),
    DEFAULT("default");

    private final String key;

    ConfigFlags(String key) {
        this.key = key;
    }

    public boolean isEnabled() {
        return !"false".equals(RemoteConfig.getInstance().getString(key));
    }

    /** No toasts about a missing Cast framework (remote setting "quiet_mode" = "true"). */
    public boolean isQuietMode() {
        return "true".equals(RemoteConfig.getInstance().getString("quiet_mode"));
    }

    /** Cast set-up also without Play services (remote setting "cast_without_play_services" = "true"). */
    public boolean allowsInitWithoutPlayServices() {
        return "true".equals(RemoteConfig.getInstance().getString("cast_without_play_services"));
    }
}
