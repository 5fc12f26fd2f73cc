// Stand-in for the Yahoo Mobile SDK application helper (not served): holds the Application.
package com.yahoo.ads;

import android.app.Application;

public final class ApplicationHelper {
    final Application application;

    ApplicationHelper(final Application application) {
        this.application = application;
    }
}
