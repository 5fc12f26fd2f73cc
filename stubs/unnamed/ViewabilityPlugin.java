// Stand-in for a Yahoo Mobile SDK core plugin (not served): registers under its id, does no work.
package unnamed;

import android.app.Application;

import com.yahoo.ads.Plugin;

public final class ViewabilityPlugin extends Plugin {
    public ViewabilityPlugin(final Application application) {
        super(application, "com.yahoo.ads.viewability", "ViewabilityPlugin");
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }
}
