/* Stand-in for the Cast framework's cast session: a session whose receiver app plays media through its remote media client. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient(this);

    CastSession(CastDevice castDevice) { super(castDevice); }

    /** Null until the receiver app runs. */
    public RemoteMediaClient getRemoteMediaClient() { return isConnected() ? remoteMediaClient : null; }
}
