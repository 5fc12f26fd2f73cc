package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;

import unnamed.DiscoveryFilter;
import unnamed.DiscoveryManager;
import unnamed.ResponseHelper;
import unnamed.ServiceDescription;

/**
 * The Chromecast service: connecting selects the device's media route, which makes the Cast
 * framework start a session; GoogleCastDiscoveryProvider hands the started session to the service
 * of the same cast device through attachSession.
 */
public class GoogleCastService extends DeviceService {
    public static final String ID = "Chromecast";
    private static final String TAG = "GoogleCastService";

    private Session session;

    public GoogleCastService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "Chromecast");
    }

    @Override
    public String getServiceName() {
        return ID;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /** Selects this device's route on the main thread (MediaRouter is used from there only). */
    @Override
    public void connect() {
        ResponseHelper.post(() -> {
            MediaRouter router = MediaRouter.getInstance(DiscoveryManager.getInstance().getContext());
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.getId().equals(getServiceDescription().getRouteId())) {
                    router.selectRoute(route);
                    return;
                }
            }
            Log.w(TAG, "No route for " + getServiceDescription());
        });
    }

    /**
     * Takes the session when it runs on this service's cast device; false when it belongs to
     * another device.
     */
    public boolean attachSession(Session session, boolean isResume) {
        CastDevice device = session.getCastDevice();
        if (device == null || !device.getDeviceId().equals(getServiceDescription().getUUID())) {
            return false;
        }
        Log.i(TAG, (isResume ? "Resumed " : "Attached ") + session);
        this.session = session;
        connected = true;
        reportConnected(true);
        return true;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void onDisconnectInternal(boolean willFallback) {
        if (session != null) {
            CastContext.getSharedInstance(DiscoveryManager.getInstance().getContext()).getSessionManager().endCurrentSession(true);
        }
        session = null;
        connected = false;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
