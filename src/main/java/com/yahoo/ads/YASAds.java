package com.yahoo.ads;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventBus;
import unnamed.PrivacyPlugin;
import unnamed.SideloadingFactories;
import unnamed.TokenGenerator;
import unnamed.Ad;
import unnamed.AdError;
import unnamed.Consent;
import unnamed.ResourcePlugin;
import unnamed.AdAdapter;
import unnamed.NetworkPlugin;
import unnamed.ViewabilityPlugin;
import unnamed.AdRequestOptions;
import unnamed.PlatformUtils;
import unnamed.SslSocketFactoryProvider;
import unnamed.StreamUtils;
import unnamed.DeviceInfoPlugin;
import unnamed.ApplicationPlugin;
import unnamed.Provider;
import unnamed.AdRequestParams;
import unnamed.PrivacyManager;
import unnamed.ExternalPlugin;
import unnamed.VideoViewabilityRule;
import unnamed.StaticViewabilityRule;
import unnamed.ContentFilter;
import unnamed.SsoWaterfallFactory;
import unnamed.ProviderRegistry;
import unnamed.ConfigurationChangeListener;
import unnamed.StringUtils;

/**
 * YASAds is the primary entrance for the Yahoo Mobile SDK. it is used to control
 * initialization, configuration, and requesting ads.
 */
public final class YASAds {
    /**
     * enabled is volatile because enablePlugin writes it while isPluginEnabled may read it from
     * any thread. Entries start disabled.
     */
    static final class PluginEntry {
        final Plugin plugin;
        volatile boolean enabled;

        private PluginEntry(final Plugin plugin) {
            this.plugin = plugin;
        }
    }

    /**
     *  Location access modes of the SDK.
     */
    public enum LocationAccessMode {
        /** Precise location access. */
        PRECISE,
        /** Imprecise location access. */
        IMPRECISE,
        /** Location access denied. */
        DENIED
    }

    /**
     * Listener interface for receiving asynchronous callbacks when ad requests
     * complete.
     */
    public interface AdRequestListener {
        /**
         * Alerts the listener that the ad request is complete.
         *
         * @param ad    the ad, if there is one, null otherwise
         * @param error the error, if any, that occured
         * @param immediateError if the error was synchronously generated
         */
        void onRequestComplete(final Ad ad, final AdError error, final boolean immediateError);
    }

    /**
     * onStopped is true between the process lifecycle's onStop and the next onStart. It is false
     * before any event arrives.
     */
    static final class ApplicationLifeCycleObserver implements DefaultLifecycleObserver {
        volatile boolean onStopped = false;

        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onCreate(owner);
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            onStopped = false;
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onResume(owner);
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onPause(owner);
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            onStopped = true;
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onDestroy(owner);
        }
    }

    /**
     * The site ID.
     */
    private static String siteId;

    static WaterfallProvider createWaterfallProvider(final Context context, final AdRequestOptions options) {
        if (context == null) {
            logger.warn("context cannot be null.");
            return null;
        }

        // create provider with overridden provider factory name
        Provider waterfallProvider = null;
        if ((options != null) && (options.getParameters() != null)) {
            final Object parameter = options.getParameters().get("overrideWaterfallProvider");
            if (parameter != null) {
                // An override name that yields null, or an object that is not a WaterfallProvider,
                // falls through to the default factory below rather than failing the request.
                waterfallProvider = ProviderRegistry.create(parameter.toString(), context, null, null);
            }
        }
        // otherwise create provider with global default provider factory name
        if (!(waterfallProvider instanceof WaterfallProvider)) {
            // get default waterfall provider factory name
            final String providerFactoryName = Configuration.getString("com.yahoo.ads.core",
                                                                       "defaultWaterfallProvider",
                                                                       "waterfallprovider/yahoossp");
            // The fallback name matches a factory registered in registerBuiltInFactories. Null is
            // returned when neither path yields a WaterfallProvider, and requestAd reports that as
            // an immediate error.
            if (providerFactoryName != null) {
                waterfallProvider = ProviderRegistry.create(providerFactoryName, context, null, null);
            } else {
                logger.warn("No default waterfall provider registered in Configuration.");
            }
        }

        if (waterfallProvider instanceof WaterfallProvider) {
            return (WaterfallProvider) waterfallProvider;
        }

        return null;
    }

    /**
     * Only a change of the check URL or of the TTL reschedules. Because scheduleLocationRequest
     * first drops pending work, several such changes within 5000 ms collapse into one request.
     */
    static void onConfigurationChanged(final Configuration.ConfigurationChange configurationChange, final boolean isUpdate) {
        if ("com.yahoo.ads.core".equals(configurationChange.namespace)
                && ("geoIpCheckUrl".equals(configurationChange.name)
                    || "locationRequiresConsentTtl".equals(configurationChange.name))) {
            scheduleLocationRequest(5000, isUpdate);
        }
    }

    /**
     * Initializes the Yahoo Mobile SDK.
     *
     * @param application   the application object
     * @param siteId      the site id
     * @return true when initialization succeeds, false otherwise
     */
    public static synchronized boolean initialize(final Application application, final String siteId) {
        // A repeat call with the same site ID succeeds without doing anything. A different ID is
        // refused and the first one is kept. The field is non-null once initialized, so a null
        // argument here counts as a different ID.
        if (initialized) {
            if (YASAds.siteId.equals(siteId)) {
                logger.verbose("Yahoo Mobile SDK already initialized");

                return true;
            } else {
                logger.warn("Attempt to reinitialize the Yahoo Mobile SDK with a new site ID.");

                return false;
            }
        }

        if (siteId == null) {
            logger.warn("The site ID cannot be null");

            return false;
        }

        logger.info("Initializing Yahoo Mobile SDK");

        try {
            // The core namespace is claimed before any state is set. If it cannot be, the SDK
            // stays uninitialized and initialize can be called again.
            if (!Configuration.protectDomain("com.yahoo.ads.core", "yas-core-key")) {
                logger.warn("An error occurred while attempting to protect the core domain.");

                return false;
            }

            // initialized is set before providers and plugins are registered.
            // registerConfigurationProvider attaches configUpdateListener only once
            // isInitialized() is true.
            initialized     = true;
            YASAds.siteId = siteId;
            contextRef      = new WeakReference<>(application.getApplicationContext());
            applicationHelper = new ApplicationHelper(application);
            applicationRef  = new WeakReference<>(application);

            // register internal factories and plug-ins
            registerBuiltInFactories();
            registerDefaultPlugins(application);
            initPrivacyManager(application);
            registerConfigurationChangeListener();

            // start first location request
            scheduleLocationRequest(0, true);

            // The first location request and both runnables below go to handlers on the one core
            // looper. The configuration load is posted before the refresh runnable, so it runs
            // first.
            Handler handler = configRefreshHandler;

            // asynchronous configuration and event updates
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConfigurationLoader.load(application.getApplicationContext());
                }
            });
            // updates the configuration providers, then reschedules itself at the refresh interval
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final ConfigurationProviderEntry entry : configurationProviders) {
                        entry.update();
                    }
                    scheduleConfigurationRefresh(this);
                }
            });
            // A failure to add the observer is only logged, and initialization still returns true.
            // isAppInBackground then stays false, so the background check in requestAd never
            // blocks.
            try {
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
            } catch (final Throwable t) {
                logger.warn("An error occurred while attempting to add the application life cycle observer.");
            }
            return true;
        } catch (final Exception e) {
            logger.error("An exception occurred while attempting to protect the core domain.", e);

            return false;
        }
    }

    private static void initPrivacyManager(Application application) {
        privacyManager = new PrivacyManager(application);
    }

    /**
     * @return Returns whether the application is in background.
     */
    public static boolean isAppInBackground() {
        return lifecycleObserver.onStopped;
    }

    /**
     * @return Returns whether the SDK is initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Queries the enabled state of a plugin.
     *
     * @param pluginId the plugin id
     * @return the enabled state of the plugin or false if the plugin does not exist
     */
    public static boolean isPluginEnabled(final String pluginId) {
        if (StringUtils.isEmpty(pluginId)) {
            logger.warn("id cannot be null or empty.");

            return false;
        }

        // An unknown ID reports false rather than failing.
        final PluginEntry pluginEntry = plugins.get(pluginId);
        if (pluginEntry == null) {
            if (Logger.isLoggable(Log.DEBUG)) {
                logger.info(String.format("No registered plugin with id = %s", pluginId));
            }

            return false;
        }

        return pluginEntry.enabled;
    }

    /**
     * This allows us to share the advertising Id to ad partners
     * @return boolean true if ad Id should be shared
     */
    public static boolean shouldShareAdvertiserId() {
        return Configuration.getBoolean("com.yahoo.ads.core", "shareAdvertiserId", false);
    }

    /**
     * This allows us to share the Application Id to ad partners
     * @return boolean true if ad Id should be shared
     */
    public static boolean shouldShareApplicationId() {
        return Configuration.getBoolean("com.yahoo.ads.core", "shareApplicationId", false);
    }

    /**
     * Registers an {@link AdAdapter} class with the SDK.
     *
     * @param pluginId       the plug-in id, must be non-null and non-empty
     * @param adRequestClass the ad requester class that will be used for loading ads using this {@link AdAdapter}
     * @param adAdapterClass the {@link AdAdapter} subclass that will be instantiated for matching ad requests
     * @param contentFilter  the {@link ContentFilter} that will be tested to determine if the AdAdapterClass must be instantiated
     */
    static void registerAdAdapter(final String pluginId,
                                  final Class adRequestClass,
                                  final Class<? extends AdAdapter> adAdapterClass,
                                  final ContentFilter contentFilter) {
        if (StringUtils.isEmpty(pluginId)) {
            logger.warn("The pluginId parameter cannot be null or empty.");

            return;
        }

        if (adRequestClass == null) {
            logger.warn("The adRequesterClass parameter cannot be null.");

            return;
        }

        if (adAdapterClass == null) {
            logger.warn("The adAdapter parameter cannot be null.");

            return;
        }

        if (contentFilter == null) {
            logger.warn("The contentFilter parameter cannot be null.");

            return;
        }

        // add custom ad adapters to the beginning of the list to ensure that overrides occur
        adAdapterRegistrations.add(0, new AdAdapterRegistration(pluginId, adRequestClass, adAdapterClass, contentFilter));
    }

    /**
     * Registers a configuration provider with the SDK.
     *
     * @param pluginId              the plugin id, must be non-null and non-empty
     * @param configurationProvider the {@link ConfigurationProvider} instance that will be responsible for providing configuration information
     */
    static void registerConfigurationProvider(final String pluginId, final ConfigurationProvider configurationProvider) {
        if (StringUtils.isEmpty(pluginId)) {
            logger.warn("The pluginId parameter cannot be null or empty.");

            return;
        }

        if (configurationProvider == null) {
            logger.warn("The configurationProvider parameter cannot be null");

            return;
        }

        final ConfigurationProviderEntry configurationProviderEntry =
            new ConfigurationProviderEntry(pluginId, configurationProvider);
        configurationProviders.add(configurationProviderEntry);

        if (Logger.isLoggable(Log.DEBUG)) {
            logger.info(String.format("Registered configuration provider <%s>", configurationProvider.getId()));
        }

        // Before initialize, the listener is not attached here. The list does not check IDs, so
        // registering the same ID twice adds two entries.
        if (isInitialized()) {
            configurationProviderEntry.addListener(configUpdateListener);
        }
    }

    /**
     * Registers factories that are part of the core bundle.
     */
    private static void registerBuiltInFactories() {
        ProviderRegistry.register("waterfallprovider/sideloading", new SideloadingFactories.Factory());
        ProviderRegistry.register("waterfallprovider/yahoossp", new SsoWaterfallFactory.Factory());
        ProviderRegistry.register("rule/static-viewability-v1", new StaticViewabilityRule.Factory());
        ProviderRegistry.register("rule/video-viewability-v1", new VideoViewabilityRule.Factory());
    }

    /**
     * Registers plug-ins that are part of the core bundle.
     *
     * @param application the application object
     */
    private static void registerDefaultPlugins(final Application application) {
        // ApplicationPlugin is registered in every process but enabled only in the main process.
        // The others are enabled everywhere.
        registerPlugin(new ApplicationPlugin(application), PlatformUtils.isMainProcess());
        registerPlugin(new DeviceInfoPlugin(application), true);
        registerPlugin(new ExternalPlugin(application), true);
        registerPlugin(new NetworkPlugin(application), true);
        registerPlugin(new ViewabilityPlugin(application), true);
        registerPlugin(new com.yahoo.ads.videoplayer.VideoPlayerPlugin(application), true);
        registerPlugin(new ResourcePlugin(application), true);
        registerPlugin(new PrivacyPlugin(application), true);
    }

    /**
     * Registers a plug-in with the SDK and optionally enables it.
     *
     * @param plugin  the plug-in
     * @param enable if the plugin should be enabled immediately
     * @return true if the plug-in was registered, false otherwise
     */
    public static boolean registerPlugin(final Plugin plugin, boolean enable) {
        if (plugin == null) {
            logger.warn("plugin cannot be null.");

            return false;
        }

        if (!plugin.validate()) {
            logger.warn(String.format("Plugin %s is invalid. Additional details can be found in the log.", plugin));

            return false;
        }

        // Duplicate IDs are rejected and the first registration is kept.
        if (plugins.containsKey(plugin.pluginId)) {
            logger.warn(String.format("A plugin with id = %s is already registered.", plugin.pluginId));

            return false;
        }

        boolean result = false;
        try {
            // isEnabled acts as the preparation check, and a throw counts as false. A plugin that
            // fails is never stored, so isPluginEnabled and getRegisteredPlugins never see it.
            result = plugin.isEnabled();
        } catch (final Throwable t) {
            logger.error(String.format("An error occurred preparing plugin %s", plugin), t);
        }

        if (result) {
            plugins.put(plugin.pluginId, new PluginEntry(plugin));
            if (Logger.isLoggable(Log.DEBUG)) {
                logger.info(String.format("Registered %s", plugin));
            }
            // Only a stored plugin can be enabled. enablePlugin is what calls the plugin's
            // initialize.
            if (enable) {
                enablePlugin(plugin.pluginId);
            }
        } else {
            logger.warn(String.format("Prepare plugin %s failed", plugin));
        }

        return result;
    }

    /**
     * Requests an ad.
     *
     * @param context             the Application context
     * @param adRequesterClass                 the ad requester class used to make the ad request
     * @param adRequestParameters the request options
     * @param timeout             the timeout period, in milliseconds, to wait before aborting the
     *                            request. If your network communications are slow or the ad request
     *                            will be handling large assets, you should increase this timeout
     *                            period.
     * @param adRequestListener   the asynchronous {@link YASAds.AdRequestListener} callback
     */
    public static void requestAd(final Context context,
                                 final Class adRequesterClass,
                                 final AdRequestOptions adRequestParameters,
                                 final int timeout,
                                 final AdRequestListener adRequestListener) {
        // Without a listener there is nowhere to report, so the call returns silently. Every other
        // failure below is reported synchronously with immediateError true.
        if (adRequestListener == null) {
            logger.warn("adRequestListener cannot be null.");

            return;
        }

        if (context == null) {
            final AdError adError = new AdError(className, "Context cannot be null", -3);
            logger.warn(adError.toString());
            adRequestListener.onRequestComplete(null, adError, true);

            return;
        }

        if (!isInitialized()) {
            final AdError adError = new AdError(className, "Yahoo Mobile SDK must be initialized before requesting ads.",
                                                        -3);
            logger.warn(adError.toString());
            adRequestListener.onRequestComplete(null, adError, true);

            return;
        }

        if (!Configuration.getBoolean("com.yahoo.ads.core",
                                      "sdkEnabled",
                                      true)) {
            final AdError adError = new AdError(className, "Yahoo Mobile SDK is disabled.",
                                                        -3);
            logger.warn(adError.toString());
            adRequestListener.onRequestComplete(null, adError, true);

            return;
        }

        // Ad requests are rejected while the app is in background unless enabled by configuration.
        if (!Configuration.getBoolean("com.yahoo.ads.core",
                                      "enableBackgroundAdRequest",
                                      false)
            && isAppInBackground()) {
            final AdError adError = new AdError(className, "Yahoo Mobile SDK cannot make an ad request when app is in background.",
                                                -4);
            logger.warn(adError.toString());
            adRequestListener.onRequestComplete(null, adError, true);

            return;
        }

        // A null provider is reported through the listener here rather than passed on to
        // executeAdRequest.
        final WaterfallProvider waterfallProvider = createWaterfallProvider(context, adRequestParameters);
        if (waterfallProvider != null) {
            executeAdRequest(adRequesterClass, waterfallProvider, adRequestParameters, timeout, adRequestListener);
        } else {
            adRequestListener.onRequestComplete(null,
                                                new AdError(className,
                                                              "The default waterfall provider factory is either not registered or did not " +
                                                              "provide a valid waterfall provider instance.",
                                                              -1), true);
        }
    }

    /**
     * Executes the ad request in a separate thread.
     *
     * @param adRequesterClass                 the ad requester class used to make the ad request
     * @param waterfallProvider     the {@link WaterfallProvider}
     * @param adRequestParameters   the request options
     * @param timeout               the timeout period, in milliseconds, to wait before aborting the
     *                              request. If your network communications are slow or the ad request
     *                              will be handling large assets, you should increase this timeout
     *                              period.
     * @param adRequestListener     the asynchronous {@link AdRequestListener} callback
     */
    private static void executeAdRequest(final Class adRequesterClass,
                                         final WaterfallProvider waterfallProvider,
                                         final AdRequestOptions adRequestParameters,
                                         final int timeout,
                                         final AdRequestListener adRequestListener) {
        if (adRequestListener == null) {
            logger.warn("adRequestListener cannot be null.");

            return;
        }

        if (adRequesterClass == null) {
            final AdError adError = new AdError(className, "adRequesterClass cannot be null", -3);
            logger.warn(adError.toString());
            adRequestListener.onRequestComplete(null, adError, true);

            return;
        }

        if (waterfallProvider == null) {
            final AdError adError = new AdError(className, "waterfallProvider cannot be null", -3);
            logger.warn(adError.toString());
            adRequestListener.onRequestComplete(null, adError, true);

            return;
        }

        // timeout is in milliseconds and must be at least 1.
        if (timeout < 1) {
            final AdError adError = new AdError(className, "timeout must be greater than zero", -3);
            logger.warn(adError.toString());
            adRequestListener.onRequestComplete(null, adError, true);

            return;
        }

        AdRequestOptions options = adRequestParameters;
        // Null options are replaced by getDefaultRequestOptions().
        if (options == null) {
            options = getDefaultRequestOptions();
        }

        final AdRequest adRequest =
            new AdRequest(waterfallProvider, options, adRequesterClass, timeout, adRequestListener);
        // The request is handed to coreHandler on the shared core thread. The listener is called
        // from there later, not from this call.
        coreHandler.sendAdRequest(adRequest);
    }

    /**
     * Posts the runnable after the configured configuration provider refresh interval.
     *
     * @param runnable the runnable to post
     */
    static void scheduleConfigurationRefresh(final Runnable runnable) {
        // The default interval 86,400,000 ms is 24 hours. The given runnable is posted again, so
        // calling this from inside that runnable repeats it at this interval.
        configRefreshHandler.postDelayed(runnable,
                                         Configuration.getInt("com.yahoo.ads.core",
                                                              "configurationProviderRefreshInterval",
                                                              86400000));
    }

    /**
     * Any pending location request on this handler is dropped first, so at most one is ever
     * waiting. With force true the refresh is posted after time milliseconds and then runs on the
     * location executor. With force false it runs at once on the calling thread, and time is not
     * used.
     */
    static void scheduleLocationRequest(final int time, final boolean force) {
        final Handler handler = locationRefreshHandler;
        handler.removeCallbacksAndMessages(null);
        if (force) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLocationRequiresConsent(true);
                }
            }, time);
        } else {
            refreshLocationRequiresConsent(false);
        }
    }

    /**
     *  Sets the Location Access Mode to control the precision and availability of the location data shared by the SDK.
     *
     * @param locationAccessMode see {@link LocationAccessMode}
     */
    public static void setLocationAccessMode(LocationAccessMode locationAccessMode) {
        // Null is ignored and no event is posted. The mode starts as IMPRECISE, set in the static
        // initializer.
        if (locationAccessMode == null) {
            logger.info("Invalid Location Access Mode set null");
            return;
        }
        YASAds.locationAccessMode = locationAccessMode;
        EventBus.post("com.yahoo.ads.locationaccess.change", new LocationAccessChangeEvent(locationAccessMode));
    }

    /**
     * Sets the logging level for the SDK.
     *
     * @param level the level to log
     */
    public static void setLogLevel(final int level) {
        Logger.setLogLevel(level);
    }

    /**
     *  Registers a listener for changes to configuration.
     */
    static void registerConfigurationChangeListener() {
        EventBus.subscribe(new ConfigurationChangeListener() {
            @Override
            protected void onEvent(final String name, final Object data) {
                onConfigurationChanged((Configuration.ConfigurationChange) data, true);
            }
        }, "com.yahoo.ads.configuration.change");
    }

    public static final class LocationAccessChangeEvent {
        public final LocationAccessMode locationAccessMode;

        LocationAccessChangeEvent(LocationAccessMode locationAccessMode) {
            this.locationAccessMode = locationAccessMode;
        }

        @Override
        public String toString() {
            return "LocationAccessChangeEvent{" + "locationAccessMode: " + locationAccessMode + "}";
        }
    }

    /**
     * Adds a consent.
     *
     * @param consent The consent.
     */
    public static void addConsent(@NonNull Consent consent) {
        String jurisdiction = consent.getJurisdiction();
        if (StringUtils.isEmpty(jurisdiction)) {
            logger.warn("Consent not added. No jurisdiction provided.");
            return;
        }

        // A consent with the same jurisdiction replaces the earlier one. The change event carries
        // no data, so listeners must read consents again.
        consents.put(jurisdiction, consent);
        EventBus.post("com.yahoo.ads.dataprivacy.change", null);
    }

    /**
     * Sets CCPA flags to the SDK.  This method should only be called if CCPA applies to the user.
     * Example:
     * <pre>
     *    {@code
     *      public class App extends Application {
     *
     *       @Override
     *       public void onCreate() {
     *          ...
     *             YASAds.initialize(this, siteId);
     *             YASAds.setCcpaApplies();
     *            }
     *          ...
     *          }
     *        </pre>
     */
    public static void setCcpaApplies() {
        Configuration.setBoolean(true,
                                 "com.yahoo.ads.core",
                                 "ccpaApplies",
                                 "yas-core-key");
    }

    /**
     * Sets COPPA flags to the SDK. This method should only be called if COPPA applies to the user.
     * Example:
     * <pre>
     *   {@code
     *    public class App extends Application {
     *
     *       @Override
     *       public void onCreate() {
     *          ...
     *             YASAds.initialize(this, siteId);
     *          YASAds.setCoppaApplies();
     *          ...
     *            }
     *          ...
     *          }
     *       </pre>
     */
    public static void setCoppaApplies() {
        Configuration.setBoolean(true,
                                 "com.yahoo.ads.core",
                                 "coppaApplies",
                                 "yas-core-key");
    }

    /**
     * Caches the locationRequiresConsent flag and timestamp.
     *
     * @param locationRequiresConsent boolean to cache
     */
    static void cacheLocationRequiresConsent(final boolean locationRequiresConsent) {
        final Context context = getApplicationContext();

        if (context == null) {
            logger.warn("YASAds application context is null.  Cannot cache Location Requires Consent");

            return;
        }

        // Same file and keys as readCachedLocationRequiresConsent and readCachedLocationTimestamp.
        // apply updates the in-memory values at once and writes to disk asynchronously.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("yas_preference_file",
                                                                                 Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("locationRequiresConsent", locationRequiresConsent);
        // This is wall-clock time, compared later against System.currentTimeMillis, so a change of
        // the device clock moves the expiry.
        editor.putLong("locationRequiresConsentLastUpdate", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Enables a plug-in.
     *
     * @param pluginId the id of the plug-in to enable
     */
    @SuppressWarnings("WeakerAccess")
    public static void enablePlugin(final String pluginId) {
        if (StringUtils.isEmpty(pluginId)) {
            logger.warn("id cannot be null or empty.");

            return;
        }

        final PluginEntry pluginEntry = plugins.get(pluginId);
        if (pluginEntry == null) {
            logger.warn(String.format("No registered plugin exists with id = %s", pluginId));
        } else if (pluginEntry.enabled) {
            logger.debug(String.format("Plugin with id = %s is already enabled", pluginId));
        } else {
            if (Logger.isLoggable(Log.DEBUG)) {
                logger.info(String.format("Enabling plugin %s", pluginEntry.plugin));
            }

            // enabled is set before initialize. A later call for an already enabled plugin only
            // logs and does not call initialize again.
            pluginEntry.enabled = true;
            pluginEntry.plugin.initialize();
        }
    }

    static void refreshLocationRequiresConsent(final boolean async) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // prevent parallel location requests
                if (!locationRequestInProgress.compareAndSet(false, true)) {
                    logger.info("Location request already in progress");

                    return;
                }

                // fetchLocationResponse returns null on any non-200 status or IOException. In that
                // case nothing is stored, and the previously cached flag and timestamp stay in
                // place.
                String locationResponse = fetchLocationResponse();

                if (locationResponse != null) {
                    try {
                        // The response must hold a non-empty "locations" array whose first element
                        // carries a boolean "isEU". A missing key, an empty array or a non-boolean
                        // value throws JSONException, which is only logged and leaves the stored
                        // flag untouched.
                        final JSONObject jsonObject = new JSONObject(locationResponse);
                        final JSONArray locations = jsonObject.getJSONArray("locations");
                        final JSONObject location = locations.getJSONObject(0);
                        final boolean newLocationRequiresConsent = location.getBoolean("isEU");
                        if (Logger.isLoggable(Log.DEBUG)) {
                            logger.info(String.format("Location requires consent = %b", newLocationRequiresConsent));
                        }
                        // The protected configuration value is set first. The flag is then cached
                        // with a timestamp so getLocationRequiresConsent can judge its age.
                        Configuration.setProtectedBoolean(newLocationRequiresConsent,
                                                          "com.yahoo.ads.core",
                                                          "locationRequiresConsent",
                                                          "yas-core-key");
                        cacheLocationRequiresConsent(newLocationRequiresConsent);
                    } catch (final JSONException e) {
                        logger.error("An exception occurred parsing response from privacy server", e);
                    }
                }

                // The flag is cleared before rescheduling so the next run is not rejected as a
                // parallel request. The next refresh is always posted after the TTL (86,400,000 ms
                // = 24 hours by default), so a run that was not forced does not recurse.
                locationRequestInProgress.set(false); //done with possibly asynchronous job
                scheduleLocationRequest(getLocationRequiresConsentTtl(), true);
            }
        };

        // Async runs go to the single-thread location executor, so the network call never blocks
        // the shared core handler thread that also carries ad requests.
        if (async) {
            locationExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    public static ApplicationHelper getApplicationHelper() {
        return applicationHelper;
    }

    /**
     * Creates a {@link AdAdapter} instance given an ad request class and ad request parameters.
     *
     * @param adRequesterClass the ad request class
     * @param adRequestParameters   the ad request parameters
     */
    static AdAdapter createAdAdapter(final Class adRequesterClass, final AdRequestParams adRequestParameters) {
        Class<? extends AdAdapter> adAdapterClass = null;
        // The first matching registration wins. registerAdAdapter inserts at index 0, so the most
        // recently registered adapter takes precedence over earlier ones. Null is returned when
        // nothing matches or instantiation throws.
        for (final AdAdapterRegistration adAdapterRegistration : adAdapterRegistrations) {
            if (adAdapterRegistration.matches(adRequesterClass, adRequestParameters)) {
                adAdapterClass = adAdapterRegistration.adapterClass;

                break;
            }
        }

        if (adAdapterClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor. Any failure is logged
                // and turned into a null return.
                return adAdapterClass.newInstance();
            } catch (final Throwable t) {
                logger.error(String.format("Unable to instantiate AdAdapter class: %s", adAdapterClass.getName()), t);
            }
        }

        return null;
    }

    /**
     * @return application context
     */
    static Context getApplicationContext() {
        // Null before initialize, or once the weakly held context has been reclaimed.
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * Provide's the ability to retrieve a bidding token that can be used to initiate a bidding flow.
     * The Yahoo Mobile SDK must be initialized before using this API in order to generate a valid
     * token.
     *
     * @param applicationContext the application's context
     * @return the bid token or null if the Yahoo Mobile SDK is not yet initialized
     */
    public static String getBiddingToken(final Context applicationContext) {
        // Null is returned before initialize.
        if (!isInitialized()) {
            logger.warn("Failed to compute a bidding token.  SDK must be initialized first.");

            return null;
        }

        return TokenGenerator.generate(1024);
    }

    /**
     * Returns a consent for a specific jurisdiction.
     *
     * @param jurisdiction The jurisdiction. Must not be {@code null} nor empty.
     * @return The jurisdiction's consent
     */
    public static Consent getConsent(@NonNull String jurisdiction) {
        if (StringUtils.isEmpty(jurisdiction)) {
            logger.warn("Consent not found. No jurisdiction provided.");
            return null;
        }

        // Null when no consent is stored for the jurisdiction.
        return consents.get(jurisdiction);
    }

    /**
     * Returns all stored consents.
     *
     * @return An unmodifiable view of consents.
     */
    public static Collection<Consent> getConsents() {
        // This is a read-only view over the map, not a copy, so later addConsent calls show
        // through it.
        return Collections.unmodifiableCollection(consents.values());
    }

    private static String fetchLocationResponse() {
        final String privacyServerUrl = Configuration.getString("com.yahoo.ads.core",
                                                                "geoIpCheckUrl",
                                                                "https://api.ads.yahoo.com/geo/v1/user/location/current");
        String locationResponse = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        if (privacyServerUrl != null) {
            try {
                final URL url = new URL(privacyServerUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection instanceof HttpsURLConnection) {
                    logger.info("HttpsURLConnection created. Setting custom SSLSocketFactory.");
                    // When the provider returns null, the connection keeps its default socket
                    // factory.
                    final SslSocketFactoryProvider socketFactory = SslSocketFactoryProvider.getSocketFactory();
                    if (socketFactory != null) {
                        ((HttpsURLConnection)urlConnection).setSSLSocketFactory(socketFactory);
                    }
                }
                // 10 * 1000 = 10,000 ms, applied to both connect and read.
                urlConnection.setConnectTimeout(10 * 1000);
                urlConnection.setReadTimeout(10 * 1000);
                final int statusCode = urlConnection.getResponseCode();
                // Only 200 is read. Any other status is logged and yields null.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                    locationResponse = StreamUtils.readString(inputStream, null);
                } else {
                    logger.warn(String.format("An HTTP error occurred with status code = %d when attempting to determine "
                                              + "if the user is in a privacy restricted zone.",
                                              statusCode));
                }
            } catch (final IOException e) {
                logger.error("An exception occurred connecting to privacy server.", e);
            } finally {
                // Runs on every path, so the stream and connection are released even after an
                // error.
                StreamUtils.close(inputStream);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return locationResponse;
    }

    public static AdRequestOptions getDefaultRequestOptions() {
        return defaultRequestOptions;
    }

    /**
     * @return Returns the access mode set by call to YASAds.setLocationAccessMode()
     */
    public static LocationAccessMode getLocationAccessMode() {
        return locationAccessMode;
    }

    /**
     *  Returns the location requires consent flag.
     * @return null A null value implies the SDK does not currently know if consent applies.  A true value means
     *                    consent applies to this user, a false value means consent does not apply.
     */
    public static Boolean getLocationRequiresConsent() {
        final Long locationRequiresConsentLastUpdate = readCachedLocationTimestamp();

        // Null when no refresh has ever been cached, or when the context is gone.
        if (locationRequiresConsentLastUpdate == null) {
            return null;
        }

        // A cached answer counts only while younger than the cache TTL. Example: cached at T with
        // the default 604,800,000 ms gives an answer until T + 604,800,000; after that the result
        // is null until a refresh succeeds.
        if (locationRequiresConsentLastUpdate + getGeoIpCacheTtl() > System.currentTimeMillis()) {
            return readCachedLocationRequiresConsent();
        }

        return null;
    }

    /**
     * The default 604,800,000 ms is 7 days, longer than the 24-hour refresh interval, so failed
     * refreshes leave the last answer in use for up to that long.
     */
    static long getGeoIpCacheTtl() {
        final long geoIpCheckCacheTtl =
            Configuration.getTyped("com.yahoo.ads.core", "geoIpCheckCacheTtl", Long.class,
                                   604800000L);
        if (Logger.isLoggable(Log.DEBUG)) {
            logger.info(String.format("Configuration location requires consent cache ttl: %d", geoIpCheckCacheTtl));
        }

        return geoIpCheckCacheTtl;
    }

    /**
     * Reads cached location requires consent flag.
     *
     * @return cached location requires consent flag, if one is available (might be {@code null})
     */
    private static Boolean readCachedLocationRequiresConsent() {
        final Context context = getApplicationContext();

        if (context == null) {
            logger.warn("YASAds application context is null.  Cannot read cached Location Requires Consent");

            return null;
        }

        final SharedPreferences sharedPreferences =
            context.getSharedPreferences("yas_preference_file", Context.MODE_PRIVATE);
        // The contains check returns null for a missing key, so the default true is never
        // returned.
        return sharedPreferences.contains("locationRequiresConsent")
               ? sharedPreferences.getBoolean("locationRequiresConsent", true)
               : null;
    }

    /**
     * Reads cached location requires consent flag's timestamp.
     *
     * @return cached location requires consent flag's timestamp, if one is available (might be {@code null})
     */
    private static Long readCachedLocationTimestamp() {
        final Context context = getApplicationContext();

        if (context == null) {
            logger.warn("YASAds application context is null.  Cannot read cached Location Requires Consent");

            return null;
        }

        final SharedPreferences sharedPreferences =
            context.getSharedPreferences("yas_preference_file", Context.MODE_PRIVATE);
        final long locationRequiresConsentLastUpdate =
            sharedPreferences.getLong("locationRequiresConsentLastUpdate", -1);
        // -1 is the "never cached" sentinel and maps to null.
        return locationRequiresConsentLastUpdate == -1 ? null : locationRequiresConsentLastUpdate;
    }

    /**
     * Returns the location requires consent ttl in milliseconds. If the value is set via {@code Configuration} this will
     * be used otherwise a default day will be applied.

     * @return ttl in milliseconds
     */
    @SuppressLint("DefaultLocale")
    static int getLocationRequiresConsentTtl() {
        // The default 86,400,000 ms is 24 hours. This is the delay between scheduled location
        // refreshes.
        final int locationRequiresConsentTtl =
            Configuration.getInt("com.yahoo.ads.core", "locationRequiresConsentTtl",
                                 86400000);
        if (Logger.isLoggable(Log.DEBUG)) {
            logger.info(String.format("Configuration location requires consent ttl: %d", locationRequiresConsentTtl));
        }

        return locationRequiresConsentTtl;
    }

    public static Map getFlurryPublisherData() {
        // Returns null whenever PrivacyFlags reports an opt-out, whatever the configuration holds.
        if (PrivacyFlags.isOptedOut()) {
            return null;
        }

        return Configuration.getMap("com.yahoo.ads.flurry.analytics", "flurryPublisherDataKey", null);
    }

    /**
     * @return Returns the set of registered plugins
     */
    public static Set<Plugin> getRegisteredPlugins() {
        Collection<PluginEntry> entries = plugins.values();
        // This is a snapshot copy: later registrations do not appear. It holds every stored
        // plugin, enabled or not.
        Set<Plugin> pluginSet = new HashSet<>(entries.size());
        for (PluginEntry entry: entries) {
            pluginSet.add(entry.plugin);
        }
        return Collections.unmodifiableSet(pluginSet);
    }

    /**
     * @return Returns information associated with the SDK
     */
    public static SDKInfo getVersionInfo() {
        return versionInfo;
    }

    static WeakReference<Application> applicationRef;

    /**
     * The weak reference to the application Context.
     */
    private static WeakReference<Context> contextRef;

    private static ApplicationHelper applicationHelper;

    /**
     * Single worker thread used for location requests.
     */
    private static final ExecutorService locationExecutor;
    /**
     * The event listener that is invoked when a configuration provider updates.
     */
    private static final ConfigurationProvider.ConfigurationProviderListener configUpdateListener = new ConfigurationProvider.ConfigurationProviderListener() {
        @Override
        public void onConfigurationUpdate(final ConfigurationProvider provider, final AdError error) {
            // Configuration update results are only logged; nothing is retried here.
            if (error != null) {
                logger.warn(String.format("An error occurred while updating configuration provider <%s>. Error Info: %s",
                                          provider.getId(), error));
            } else if (Logger.isLoggable(Log.DEBUG)) {
                logger.info(String.format("Successfully updated configuration provider <%s>", provider.getId()));
            }
        }
    };
    private static final Logger logger = Logger.getInstance(YASAds.class);
    private static final String className = YASAds.class.getName();

    /**
     * Default life cycle observer
     */
    private static final ApplicationLifeCycleObserver lifecycleObserver = new ApplicationLifeCycleObserver();

    /**
     * Registered configuration providers.
     */
    private static final List<ConfigurationProviderEntry> configurationProviders = new CopyOnWriteArrayList<>();

    /**
     * Registrations that pair an ad request filter, filtering based on params, with creation of an
     * instance of ad adapter.
     */
    private static final List<AdAdapterRegistration> adAdapterRegistrations = new CopyOnWriteArrayList<>();

    /**
     * List of registered plugins
     */
    private static final Map<String, PluginEntry> plugins = new ConcurrentHashMap<>();

    /**
     * Handler thread backing the core, configuration refresh and location refresh handlers.
     */
    private static final HandlerThread coreHandlerThread;
    /**
     * Core handler.
     */
    private static final CoreHandler coreHandler;
    /**
     * Configuration refresh handler.
     */
    private static final Handler configRefreshHandler;
    /**
     * Location refresh handler.
     */
    private static final Handler locationRefreshHandler;
    /**
     * SDK version information.
     */
    private static final SDKInfo versionInfo;

    /**
     * Regulatory and user consent handlers
     */

    private static PrivacyManager privacyManager;
    /**
     * Whether the SDK has been initialized.
     */
    private static boolean initialized;
    /**
     * A lock to prevent parallel geo ip requests.
     */
    private static final AtomicBoolean locationRequestInProgress = new AtomicBoolean(false);
    private static volatile AdRequestOptions defaultRequestOptions;
    /**
     * The map of saved consent.
     */
    private static Map<String, Consent> consents;
    private static LocationAccessMode locationAccessMode;

    static {
        // needed for handler-based asynchronous event model
        coreHandlerThread = new HandlerThread("YASAdsCoreHandlerThread");
        // The thread starts at class load, before initialize. The core, configuration-refresh and
        // location handlers all share its looper, so their work runs one item at a time, in post
        // order. This block comes after the field initializers above, so logger and the
        // collections already exist when it runs.
        coreHandlerThread.start();
        coreHandler = new CoreHandler(coreHandlerThread.getLooper());
        configRefreshHandler = new Handler(coreHandlerThread.getLooper());
        locationRefreshHandler = new Handler(coreHandlerThread.getLooper());

        // create versioning info object
        versionInfo = new SDKInfo("1.3.0",
                                  "d25a358",
                                  "release",
                                  "1",
                                  "2022-11-15T21:06:14Z");

        consents = new HashMap<>();
        // A single worker thread means location fetches queue rather than overlap on the executor,
        // in addition to the in-progress flag.
        locationExecutor = Executors.newSingleThreadExecutor();
        locationAccessMode = LocationAccessMode.IMPRECISE;
    }

    /**
     * @return the site id
     */
    public static String getSiteId() {
        // Null until initialize has succeeded.
        return YASAds.siteId;
    }
}
