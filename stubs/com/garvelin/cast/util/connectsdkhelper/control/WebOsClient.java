/*
 * Stand-in for the app's webOS launcher (control/WebOsClient.kt, issue [protocols]'s; delete this
 * when that file joins the build): it opens no socket, and tells the callback it failed, so the
 * session falls back to DIAL.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import java.net.URI;

class WebOsClient {
    interface ConnectionCallback {
        void onFailure();

        void success();
    }

    private final ConnectionCallback listener;

    WebOsClient(URI serverUri, String dialAppID, String callbackAddress, String uuid, ConnectionCallback listener) {
        this.listener = listener;
    }

    void connect() {
        listener.onFailure();
    }
}
