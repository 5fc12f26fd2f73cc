// Stand-in for the Yahoo Mobile SDK privacy manager (not served): holds the application; the SDK reads nothing from it.
package unnamed;

import android.app.Application;

public final class PrivacyManager {
    final Application application;

    public PrivacyManager(final Application application) {
        this.application = application;
    }
}
