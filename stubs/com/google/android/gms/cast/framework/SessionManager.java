/*
 * Stand-in for the Cast framework's session manager: a selected cast route starts a session by
 * launching the receiver app on the device (POST /apps/<app id>, the answer's Location naming the
 * session), and ends it with a DELETE of that location; listeners hear each step on the main thread.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String appId;
    private volatile Session current;

    SessionManager(String appId) { this.appId = appId; }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) { listeners.add(listener); }
    public void removeSessionManagerListener(SessionManagerListener<Session> listener) { listeners.remove(listener); }
    public Session getCurrentSession() { return current; }

    /**
     * This takes a device rather than a selected route, and it launches the receiver app with an
     * HTTP POST. The Cast framework instead talks to the device over its own Cast channel. Here
     * only status 201 with a session id counts as a start.
     */
    void startSession(CastDevice device) {
        Session session = new CastSession(device);
        current = session;
        for (SessionManagerListener<Session> l : listeners) l.onSessionStarting(session);
        new Thread(() -> {
            int code;
            try {
                HttpURLConnection c = (HttpURLConnection) url(device, "/apps/" + appId).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.getOutputStream().close();
                code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                session.sessionId = location != null ? location : url(device, "/apps/" + appId + "/run").toString();
                c.disconnect();
            } catch (IOException e) {
                code = 7; // network error
            }
            final int result = code;
            main.post(() -> {
                for (SessionManagerListener<Session> l : listeners) {
                    if (result == 201 && session.sessionId != null) l.onSessionStarted(session, session.sessionId);
                    else l.onSessionStartFailed(session, result);
                }
            });
        }, "cast-session").start();
    }

    public void endCurrentSession(boolean stopCasting) {
        Session session = current;
        current = null;
        if (session == null) return;
        for (SessionManagerListener<Session> l : listeners) l.onSessionEnding(session);
        new Thread(() -> {
            try {
                if (stopCasting && session.sessionId != null) {
                    HttpURLConnection c = (HttpURLConnection) new URL(session.sessionId).openConnection();
                    c.setRequestMethod("DELETE");
                    c.getResponseCode();
                    c.disconnect();
                }
            } catch (IOException ignored) {
            }
            session.sessionId = null;
            main.post(() -> {
                for (SessionManagerListener<Session> l : listeners) l.onSessionEnded(session, 0);
            });
        }, "cast-session-end").start();
    }

    static URL url(CastDevice device, String path) throws IOException {
        return new URL("http://" + device.getInetAddress().getHostAddress() + ":" + device.getServicePort() + path);
    }
}
