/* Stand-in for the Cast framework's receiver launch options. */
package com.google.android.gms.cast;

/**
 * Carries only the relaunch flag, not the Cast framework's locale setting.
 */
public class LaunchOptions {
    private final boolean relaunchIfRunning;

    LaunchOptions(boolean relaunchIfRunning) { this.relaunchIfRunning = relaunchIfRunning; }

    public boolean getRelaunchIfRunning() { return relaunchIfRunning; }

    public static class Builder {
        private boolean relaunchIfRunning;

        public Builder setRelaunchIfRunning(boolean relaunchIfRunning) {
            this.relaunchIfRunning = relaunchIfRunning;
            return this;
        }

        public LaunchOptions build() { return new LaunchOptions(relaunchIfRunning); }
    }
}
