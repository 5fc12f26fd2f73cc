/*
 * Discovers Google Cast receivers through the Android MediaRouter. It keeps a map of
 * ServiceDescription entries keyed by cast device ID and tells each registered
 * DeviceDiscoveryListener when an entry is added, changed or removed. Registering routerCallback
 * with the CastContext's merged selector starts discovery, and each route add, change or removal
 * runs pruneMissingDevices. That method rebuilds the map from the router's current routes through
 * addOrUpdateDevice and drops entries no longer backed by a route. A SessionManagerListener,
 * attached once per instance, hands started and resumed cast sessions to the matching Chromecast
 * service held by DiscoveryManager. The CastContext, MediaRouter, application context and
 * passive-scan flag are static, so all instances share them, and stop() on any instance nulls the
 * first two for every instance.
 */
package com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.connectsdk.service.DeviceService;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garvelin.cast.util.connectsdkhelper.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ActivityUtils;
import unnamed.AppUtils;
import unnamed.ConfigFlags;
import unnamed.ConnectableDevice;
import unnamed.DeviceDiscoveryListener;
import unnamed.DeviceDiscoveryProvider;
import unnamed.DiscoveryFilter;
import unnamed.DiscoveryManager;
import unnamed.PlayServicesChecker;
import unnamed.PlayServicesException;
import unnamed.ServiceDescription;

public class GoogleCastDiscoveryProvider implements DeviceDiscoveryProvider {
    private static final String LOG_TAG = GoogleCastDiscoveryProvider.class.getSimpleName();
    /**
     * Static and overwritten by each constructor call, so the most recently built instance decides
     * the context every instance uses; it is null when that constructor got null.
     */
    private static Context appContext;
    /**
     * Stays null until a non-null CastContext has been seen, and then serves as the marker that
     * the session manager already has this instance's listener.
     */
    private SessionListener sessionListener;

    private static void showToast(final Context context){
        Toast.makeText(context, R.string.google_cast_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * When cc is null nothing is stored, so the next call through getOrAttachCastContext tries
     * again. Once attached, later calls do nothing, including calls made after stop() has cleared
     * the static context.
     */
    private void attachSessionManager(@Nullable CastContext cc) {
        if(sessionListener == null) {
            Log.i(LOG_TAG, "Going to attach session manager " + cc);
            if(cc == null) {
                Log.w(LOG_TAG, "Cast context was null");
                return;
            }
            sessionListener = new SessionListener();
            cc.getSessionManager().addSessionManagerListener(sessionListener);
        }
    }
    /**
     * Copy-on-write, so the notification loops iterate a snapshot, and a listener added during a
     * notification does not cause a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<DeviceDiscoveryListener> listeners;

    /**
     * Keyed by CastDevice.getDeviceId(), with initial capacity 8 and concurrency level 2.
     * addOrUpdateDevice fills it and pruneMissingDevices trims it. stop and reset clear it without
     * telling any listener.
     */
    private ConcurrentHashMap<String, ServiceDescription> services;

    private static CastContext castContext;

    private static MediaRouter mediaRouter;

    /**
     * Set through setPassiveScan on any instance. start() uses it to pick the discovery flag, and
     * removeService passes it to onServiceRemoved.
     */
    private static boolean passiveScan = false;

    private List<String> recentlyRemovedIds;

    /**
     * Only creates the collections and records the application context; discovery begins with
     * initCastContext or start().
     */
    public GoogleCastDiscoveryProvider(Context context) {
        listeners = new CopyOnWriteArrayList<>();

        services = new ConcurrentHashMap<>(8, 0.75f, 2);

        recentlyRemovedIds = new CopyOnWriteArrayList<>();

        if (context != null)
            appContext = context.getApplicationContext();
        else
            appContext = context;

    }

    /**
     * Lazily fetches the shared CastContext and caches it statically. A RuntimeException from
     * getSharedInstance is logged and reported, not thrown. While the result stays null, each call
     * retries, reports a PlayServicesException and, outside quiet mode, posts the unavailable
     * toast to the UI thread, so callers must cope with a null return.
     */
    @Nullable
    protected static CastContext getCastContext(@NonNull Context context) {
        if (castContext == null) {
            Log.i(LOG_TAG, "Cast context was null, getting again");
            try {
                //Make sure the cast context is ready
                castContext = CastContext.getSharedInstance(context.getApplicationContext());
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, e);
                AppUtils.reportException(e);
            }
            Log.w(LOG_TAG, "Cast context still null? " + castContext);
        }
        if(castContext == null) {
            String message =  "Has google play services "+ PlayServicesChecker.isAvailable(context) +" : " + GoogleApiAvailability.getInstance().getClientVersion(context);
            Log.w(LOG_TAG, message);
            if(!ConfigFlags.DEFAULT.isQuietMode())
                ActivityUtils.runOnUiThread(() -> showToast(context));
            AppUtils.reportException(new PlayServicesException(message));
        }
        return castContext;
    }

    /**
     * Cached statically; after stop() nulls it, the next call fetches the router again from the
     * given context.
     */
    private static MediaRouter getMediaRouter(@NonNull Context context) {
        if (mediaRouter == null) {
            Log.w(LOG_TAG, "Media router was null");
            mediaRouter = MediaRouter.getInstance(context);
            Log.w(LOG_TAG, "Media router still null? " + mediaRouter);
        }
        return mediaRouter;
    }

    /**
     * On the UI thread, first requests a prune, then offers the session to each DiscoveryManager
     * device's Chromecast service until one attachSession call returns true. The cast requires any
     * service registered under that name to be a GoogleCastService. When no device accepts, the
     * session is only logged.
     */
    private void findAndAttachDevice(final Session session, final boolean isResume) {
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pruneMissingDevices();
                Collection<ConnectableDevice> values = DiscoveryManager.getInstance().getAllDevices().values();
                boolean found = false;
                for (ConnectableDevice connectableDevice : values) {
                    DeviceService serviceConnected = connectableDevice.getServiceByName("Chromecast");
                    if (serviceConnected != null) {
                        found = ((GoogleCastService)serviceConnected).attachSession(session, isResume);
                        if (found) {
                            Log.i(LOG_TAG, "Found device " + serviceConnected);
                            break;
                        }
                    }
                }

                if (!found) {
                    Log.w(LOG_TAG, "Unable to find device for " + session);
                }
            }
        });
    }

    /**
     * Only started and resumed sessions lead to work, and both call findAndAttachDevice with
     * isResume true; every other event is just logged.
     */
    private class SessionListener implements SessionManagerListener<Session>{

        @Override
        public void onSessionEnded(Session session, int error) {
            Log.i(LOG_TAG, "onSessionEnded " + error);
        }

        @Override
        public void onSessionEnding(Session session) {
            Log.i(LOG_TAG, "onSessionEnding");

        }

        @Override
        public void onSessionResumeFailed(Session session, int error){
            Log.i(LOG_TAG, "onSessionResumeFailed " + error);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            Log.i(LOG_TAG, "onSessionResumed " + wasSuspended);
            findAndAttachDevice(session, true);


        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            Log.i(LOG_TAG, "onSessionResuming " + sessionId);


        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            Log.i(LOG_TAG, "onSessionStartFailed " + error);


        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            Log.i(LOG_TAG, "onSessionStarted " + sessionId);
            findAndAttachDevice(session, true);


        }

        @Override
        public void onSessionStarting(Session session) {
            Log.i(LOG_TAG, "onSessionStarting");


        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            Log.i(LOG_TAG, "onSessionSuspended " + reason);

        }
    }

    /**
     * Returns at once when a CastContext is already cached. Initialisation goes ahead when Play
     * services are present, when ConfigFlags allows init without them, or when fromManualCall is
     * true; otherwise it only logs. It then attaches the session listener, caches the router and
     * registers routerCallback with the request-discovery flag, whatever passiveScan says.
     */
    public void initCastContext(final Context context, boolean fromManualCall){
        try {
            if(castContext != null)
                return;
            boolean hasGooglePlayServices = PlayServicesChecker.isAvailable(context);
            if(!hasGooglePlayServices && !ConfigFlags.DEFAULT.allowsInitWithoutPlayServices() && !fromManualCall) {
                Log.w(LOG_TAG, "Google play services not available");
                if(fromManualCall){
                    if(!ConfigFlags.DEFAULT.isQuietMode()) {
                        Toast.makeText(context, R.string.google_cast_unavailable, Toast.LENGTH_LONG).show();
                    }
                    AppUtils.reportException(new PlayServicesException("No google play services? "+ PlayServicesChecker.isAvailable(context) +":" + GoogleApiAvailability.getInstance().getClientVersion(context)));
                }
            } else {
                Log.i(LOG_TAG, "Has Google play services " + hasGooglePlayServices);

                castContext = getOrAttachCastContext(context);
                mediaRouter = getMediaRouter(context);

                addRouterCallback(false, castContext, mediaRouter);
                Log.i(LOG_TAG, "Init of google cast done " + castContext + " : " + mediaRouter);
            }
        } catch (RuntimeException e) {
            // A RuntimeException during initialisation is logged and reported rather than
            // propagated. Outside quiet mode, the toast is made on the calling thread.
            Log.w(LOG_TAG, e);
            if(!ConfigFlags.DEFAULT.isQuietMode())
                Toast.makeText(context, R.string.google_cast_unavailable, Toast.LENGTH_LONG).show();
            AppUtils.reportException(e);
        }
    }

    /**
     * start, refresh, rescan and initCastContext all reach the CastContext through here, so the
     * session listener is attached as soon as a context first becomes available. The result may be
     * null.
     */
    protected CastContext getOrAttachCastContext(Context context) {
        CastContext cc = getCastContext(context);
        attachSessionManager(cc);
        return cc;
    }

    @Override
    public void setPassiveScan(boolean enable) {
        GoogleCastDiscoveryProvider.passiveScan = enable;
    }

    @Override
    public void start() {
        Context context = appContext;
        // A passive scan setting of true makes start() pass true, which selects CALLBACK_FLAG_FORCE_DISCOVERY. On the UI
        // thread: discovery starts from any thread, and MediaRouter is used from the main thread only.
        ActivityUtils.runOnUiThread(() -> addRouterCallback(passiveScan, getOrAttachCastContext(context), getMediaRouter(context)));
    }


    @Override
    public void stop() {
        // Clears the map without any onServiceRemoved calls, unregisters routerCallback, then
        // nulls the shared CastContext and MediaRouter. If the router was already null,
        // getMediaRouter fetches a fresh instance just to remove the callback from it. The session
        // listener stays attached to the session manager.
        services.clear();
        MediaRouter mediaRouter = getMediaRouter(appContext);
        if (mediaRouter != null && routerCallback != null)
            mediaRouter.removeCallback(routerCallback);
        castContext = null;
        GoogleCastDiscoveryProvider.mediaRouter = null;
    }

    @Override
    public void reset() {
        // Because the map is emptied first, every device seen after the restart is treated as new
        // and announced again through onServiceAdded.
        services.clear();
        restart();
    }


    /**
     * Filters are ignored, and routes are matched only by the CastContext's merged selector;
     * removeDeviceFilter likewise always returns false.
     */
    @Override
    public void addDeviceFilter(@Nullable DiscoveryFilter criteria) {
    }

    @Override
    public void addListener(DeviceDiscoveryListener listener) {
        listeners.add(listener);
    }

    /**
     * Does nothing, so the router callback stays registered; resumeScan re-registers it through
     * start().
     */
    @Override
    public void pauseScan() {

    }

    @Override
    public void resumeScan() {
        start();
    }

    @Override
    public void refresh() {
        // Re-registers on the calling thread with the request-discovery flag, regardless of
        // passiveScan, and then prunes; rescan does the same.
        addRouterCallback(false, getOrAttachCastContext(appContext), getMediaRouter(appContext));
    }

    @Override
    public void restart() {
        // stop() nulls the static context and router, so the start() that follows fetches both
        // again before re-registering on the UI thread.
        stop();
        start();
    }

    @Override
    public void rescan() {
        addRouterCallback(false, getOrAttachCastContext(appContext), getMediaRouter(appContext));
    }

    @Override
    public boolean isEmpty() {
        // Constant false, whatever the map or callback state; isSearching does the same.
        return false;
    }

    @Override
    public boolean removeDeviceFilter(DiscoveryFilter criteria) {
        return false;
    }

    @Override
    public boolean isSearching() {
        return false;
    }

    /**
     * CALLBACK_FLAG_REQUEST_DISCOVERY is used normally and CALLBACK_FLAG_FORCE_DISCOVERY when enable is true. Nothing is registered when the cast
     * context or its merged selector is null. router must be non-null whenever castContext is.
     * Pruning right after registering reconciles with routes the router already knows.
     */
    protected void addRouterCallback(boolean enable, CastContext castContext, MediaRouter router) {
        int flags = MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY;
        if (enable)
            flags = MediaRouter.CALLBACK_FLAG_FORCE_DISCOVERY;
        if (castContext != null) {
            MediaRouteSelector routeSelector = castContext.getMergedSelector();
            if (routeSelector != null) {
                // Every caller passes the single routerCallback field, so the one removeCallback
                // in stop() undoes whatever was registered here.
                router.addCallback(routeSelector, routerCallback, flags);
                pruneMissingDevices();
            }
        }
    }

    /**
     * Only route added, changed and removed events do work, and each one runs a full prune rather
     * than handling just that route. Provider, selection, presentation and volume events only log
     * or defer to the base class.
     */
    private MediaRouter.Callback routerCallback = new MediaRouter.Callback() {

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderAdded(router, provider);
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderChanged(router, provider);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            super.onProviderRemoved(router, provider);
        }

        @Override
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
            Log.i(LOG_TAG, "Route added " + route);
            super.onRouteAdded(router, route);
             pruneMissingDevices();
        }

        @Override
        public void onRouteChanged(MediaRouter router, RouteInfo route) {
            super.onRouteChanged(router, route);
            pruneMissingDevices();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
            super.onRoutePresentationDisplayChanged(router, route);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
            Log.i(LOG_TAG, "Route removed " + route);

            super.onRouteRemoved(router, route);
            pruneMissingDevices();
        }

        @Override
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
            Log.i(LOG_TAG, "Route selected " + route);
            super.onRouteSelected(router, route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
            Log.i(LOG_TAG, "Route unselected " + route);
            super.onRouteUnselected(router, route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
            Log.i(LOG_TAG, "Route unselected " + route + " : " + reason);
            super.onRouteUnselected(router, route, reason);
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
            super.onRouteVolumeChanged(router, route);
        }

    };

    /**
     * Reconciles services with the router's current routes, on the UI thread. Every non-default
     * route left after dropping dashed duplicates goes through addOrUpdateDevice, and the ID it
     * returns takes that entry off the removal candidates. Each remaining candidate is removed
     * unless DiscoveryManager holds a connected Chromecast service with the same UUID.
     */
    public void pruneMissingDevices() {
        ActivityUtils.runOnUiThread(new Runnable() {
            // Listeners are told before the entry leaves the map, and the map removal uses the
            // description's UUID as the key.
            private void removeService(ServiceDescription sd) {
                for (DeviceDiscoveryListener listener : listeners) {
                    listener.onServiceRemoved(GoogleCastDiscoveryProvider.this, sd, passiveScan);
                }
                services.remove(sd.getUUID());
            }

            @Override
            public void run() {
                MediaRouter mediaRouter = getMediaRouter(appContext);
                List<MediaRouter.RouteInfo> list = mediaRouter.getRoutes();
                if (list != null) {
                    // Drop routes with a dashed id when a route of the same name has an id without a dash
                    ArrayList<MediaRouter.RouteInfo> routes = new ArrayList<>(list);
                    List<MediaRouter.RouteInfo> toRemove = new ArrayList<>(1);
                    // For example, with two routes named Kitchen whose IDs are a-1 and a1, a-1 is
                    // dropped and a1 is kept. Two dashed routes of the same name are both kept. A
                    // dashed route with several dash-free twins is added to toRemove more than
                    // once, which removeAll handles.
                    for (MediaRouter.RouteInfo routeInfo : routes) {
                        String theID = routeInfo.getId();
                        String name = routeInfo.getName();
                        if (name != null && theID != null && theID.contains("-")) {
                            for (MediaRouter.RouteInfo candidate : routes) {
                                String cName = candidate.getName();
                                String cID = candidate.getId();
                                if (cName != null && cName.equals(name) && cID != null && !cID.contains("-")) {
                                    toRemove.add(routeInfo);
                                }
                            }
                        }
                    }
                    routes.removeAll(toRemove);

                    // Starts from a copy of every known entry, so whatever survives the loop had
                    // no live route on this pass. Routes whose extras hold no CastDevice return
                    // null and take nothing off the candidates.
                    Map<String, ServiceDescription> servicesToRemove = new HashMap<>(services);
                    for (MediaRouter.RouteInfo route : routes) {
                        // The router's default route is never turned into a service.
                        if (!mediaRouter.getDefaultRoute().equals(route)) {
                            String tempID = addOrUpdateDevice(route, true);
                            if (!TextUtils.isEmpty(tempID)) {
                                servicesToRemove.remove(tempID);
                            }
                        }
                    }

                    for (ServiceDescription sd : servicesToRemove.values()) {
                        boolean found = false;
                        Log.w(LOG_TAG, "Looking to see if " + sd.getFriendlyName() + " needs to be removed " + sd);
                        // A candidate counts as found when any DiscoveryManager device has a
                        // Chromecast service whose description shares its UUID.
                        Collection<ConnectableDevice> values = DiscoveryManager.getInstance().getAllDevices().values();
                        for (ConnectableDevice connectableDevice : values) {
                            DeviceService serviceConnected = connectableDevice.getServiceByName("Chromecast");
                            if (serviceConnected != null) {
                                ServiceDescription sdi = serviceConnected.getServiceDescription();
                                if (sdi.getUUID().equals(sd.getUUID())) {
                                    found = true;
                                    // A candidate whose device reports isConnected() true is kept and only
                                    // logged as connected. It is re-checked on the next prune.
                                    if (!serviceConnected.isConnected()) {
                                        Log.i(LOG_TAG, "Removing service " + sd.getFriendlyName() + ":" + sd);
                                        removeService(sd);
                                    } else {
                                        Log.i(LOG_TAG, "Service " + sd.getFriendlyName() + " marked for removal but is connected " + sd);
                                    }
                                }
                            }
                        }
                        // An entry with no matching device anywhere is removed outright, whatever
                        // its connection state.
                        if (!found) {
                            Log.i(LOG_TAG, "Removing service " + sd.getFriendlyName() + " because it wasn't found for testing:" + sd);
                            removeService(sd);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the cast device ID when the route's extras hold a CastDevice, and null when the
     * route is null or holds none. A new ID builds a description and announces it. A known ID
     * keeps the same object, refreshes its route ID and is announced again only in the cases
     * listed below. Every hit writes the entry back to the map.
     */
    public String addOrUpdateDevice(MediaRouter.RouteInfo route, boolean fromRouteCallback) {
        if (route != null) {
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            if (castDevice != null) {
                String theID = castDevice.getDeviceId();
                // A device that is seen again is taken off recentlyRemovedIds.
                recentlyRemovedIds.remove(theID);
                ServiceDescription serviceDescription = services.get(theID);
                boolean shouldNotifyListeners = false;
                boolean isAdd = serviceDescription == null;
                if (isAdd) {
                    // if we don't already have the service in our list, add it
                    String ipAddress = null;
                    InetAddress address = castDevice.getInetAddress();
                    if (address == null) {
                        // Without an address, the decimal hashCode of the device ID stands in for
                        // the IP. For example, a device ID of ab gives 97*31+98 = 3105. The value
                        // can be negative.
                        ipAddress = String.valueOf(castDevice.getDeviceId().hashCode());
                        Log.w(LOG_TAG, "Couldn't get ip for " + castDevice);
                        AppUtils.reportException(new Exception("Couldn't get ip for cast device"));
                    } else {
                        ipAddress = address.getHostAddress();
                    }
                    // Chromecast as the service name and filter matches the name that
                    // findAndAttachDevice and pruneMissingDevices look up with getServiceByName.
                    serviceDescription = new ServiceDescription("Chromecast", theID, ipAddress);
                    serviceDescription.setFriendlyName(castDevice.getFriendlyName());
                    serviceDescription.setModelName(castDevice.getModelName());
                    serviceDescription.setVersion(castDevice.getDeviceVersion());
                    serviceDescription.setModelDescription(route.getDescription());
                    serviceDescription.setPort(castDevice.getServicePort());
                    serviceDescription.setServiceFilter("Chromecast");
                    serviceDescription.setRouteId(route.getId());

                    shouldNotifyListeners = true;

                } else {
                    String newname = castDevice.getFriendlyName();
                    ConnectableDevice connectableDevice = DiscoveryManager.getInstance().getAllDevices().get(new DiscoveryManager.DeviceKey(serviceDescription));
                    // An existing service is re-announced when its friendly name changed, or when
                    // DiscoveryManager has no device for it, or when that device's getServices() is null or
                    // empty.
                    if (!serviceDescription.getFriendlyName().equals(newname) || connectableDevice == null || connectableDevice.getServices() == null || connectableDevice.getServices().isEmpty()) {
                        Log.i(LOG_TAG, "Updating service " + serviceDescription.getFriendlyName() + " because " + (connectableDevice == null) + " or " + (connectableDevice == null ? "n/a" : connectableDevice.getServices()));

                        serviceDescription.setFriendlyName(newname);
                        shouldNotifyListeners = true;
                    }
                    serviceDescription.setRouteId(route.getId());
                }

                // Refreshed on every sighting, even when nothing changed and no listener is told.
                serviceDescription.setLastDetection(new Date().getTime());

                // description was found, update lastDetection time
                services.put(theID, serviceDescription);

                // New and updated entries alike go out through onServiceAdded, and listeners
                // receive the same description object that stays in the map. With no listeners,
                // only a warning is logged.
                if (shouldNotifyListeners) {
                    if (listeners == null || listeners.isEmpty()) {
                        Log.w(LOG_TAG, "empty");
                    }

                    for (DeviceDiscoveryListener listener : listeners) {
                        listener.onServiceAdded(GoogleCastDiscoveryProvider.this, serviceDescription);
                    }
                }

                return theID;
            }
        }
        return null;
    }
}
