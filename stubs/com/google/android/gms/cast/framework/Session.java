/* Stand-in for the Cast framework's session: the receiver app started on one cast device. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

public class Session {
    private final CastDevice castDevice;
    String sessionId;

    Session(CastDevice castDevice) { this.castDevice = castDevice; }

    public CastDevice getCastDevice() { return castDevice; }
    public String getSessionId() { return sessionId; }
    public boolean isConnected() { return sessionId != null; }

    @Override public String toString() { return "Session " + sessionId + " on " + castDevice; }
}
