// Stand-in for a Yahoo Mobile SDK core plugin (not served): registers under its id, does no work.
package unnamed;

import android.app.Application;

import com.yahoo.ads.Plugin;

public final class ExternalPlugin extends Plugin {
    public ExternalPlugin(final Application application) {
        super(application, "com.yahoo.ads.external", "ExternalPlugin");
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }
}
