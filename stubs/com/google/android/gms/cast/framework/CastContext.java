/*
 * Stand-in for the Cast framework's context: built once from the OptionsProvider the manifest's
 * meta-data names; it adds a media route provider whose routes are the cast devices at the
 * addresses of the setting `cast.devices` (system property, "host:port" list), each described by
 * its /setup/eureka_info; selecting such a route starts a session through the session manager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;

    private final CastOptions options;
    private final SessionManager sessionManager;
    private final MediaRouteSelector selector;

    private CastContext(Context context, CastOptions options) {
        this.options = options;
        this.sessionManager = new SessionManager(options.getReceiverApplicationId());
        String category = "com.google.android.gms.cast.CATEGORY_CAST/" + options.getReceiverApplicationId();
        this.selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        MediaRouter.getInstance(context).addProvider(new CastRouteProvider(context, category));
    }

    /** Must be called on the main thread; throws when the manifest names no usable options provider. */
    public static synchronized CastContext getSharedInstance(Context context) {
        // Nothing here checks the calling thread, whereas the Cast framework throws
        // IllegalStateException when this is called off the main thread.
        if (instance == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String name = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (name == null) throw new IllegalStateException("No " + OPTIONS_PROVIDER_CLASS_NAME_KEY + " in the manifest");
                OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                // Only getCastOptions is asked of the provider, whereas the Cast framework also
                // asks it for additional session providers.
                instance = new CastContext(context.getApplicationContext(), provider.getCastOptions(context));
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the options provider", e);
            }
        }
        return instance;
    }

    public CastOptions getCastOptions() { return options; }
    public SessionManager getSessionManager() { return sessionManager; }
    /**
     * Holds only the cast category for the receiver app, so no categories of other session
     * providers are merged in.
     */
    public MediaRouteSelector getMergedSelector() { return selector; }

    /** Routes of the cast devices at the `cast.devices` addresses, looked up on each discovery request. */
    private class CastRouteProvider extends MediaRouteProvider {
        private final String category;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Map<String, CastDevice> devices = new ConcurrentHashMap<>();

        CastRouteProvider(Context context, String category) {
            super(context);
            this.category = category;
        }

        @Override public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            if (request == null) return;
            // Devices come from this system property and are each probed over HTTP, whereas the
            // Cast framework finds cast devices on the network by mDNS.
            String addresses = System.getProperty("cast.devices", "");
            new Thread(() -> {
                devices.clear();
                for (String address : addresses.split(",")) {
                    if (address.trim().isEmpty()) continue;
                    CastDevice device = describe(address.trim());
                    if (device != null) devices.put(device.getDeviceId(), device);
                }
                main.post(this::publish);
            }, "cast-discovery").start();
        }

        private void publish() {
            MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
            for (CastDevice device : devices.values()) {
                IntentFilter filter = new IntentFilter();
                filter.addCategory(category);
                filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
                Bundle extras = new Bundle();
                device.putInBundle(extras);
                descriptor.addRoute(new MediaRouteDescriptor.Builder(device.getDeviceId(), device.getFriendlyName())
                        .setDescription(device.getModelName()).addControlFilter(filter).setExtras(extras)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build());
            }
            setDescriptor(descriptor.build());
        }

        /** The device's eureka_info as a CastDevice, or null when it does not answer. */
        private CastDevice describe(String address) {
            try {
                HttpURLConnection c = (HttpURLConnection) new java.net.URL("http://" + address + "/setup/eureka_info").openConnection();
                c.setConnectTimeout(3000);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                JSONObject info = new JSONObject(out.toString("UTF-8"));
                int colon = address.lastIndexOf(':');
                return new CastDevice(info.getString("device_id"), address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)),
                        info.getString("name"), info.optString("model_name"), info.optString("build_version"));
            } catch (IOException | JSONException | RuntimeException e) {
                return null;
            }
        }

        @Override public RouteController onCreateRouteController(String routeId) {
            CastDevice device = devices.get(routeId);
            return device == null ? null : new RouteController() {
                @Override public void onSelect() { sessionManager.startSession(device); }
                @Override public void onUnselect(int reason) { sessionManager.endCurrentSession(true); }
            };
        }
    }
}
