// Stand-in for a Yahoo Mobile SDK core plugin (not served): registers under its id, does no work.
package unnamed;

import android.app.Application;

import com.yahoo.ads.Plugin;

public final class NetworkPlugin extends Plugin {
    public NetworkPlugin(final Application application) {
        super(application, "com.yahoo.ads.network", "NetworkPlugin");
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }
}
