/*
 * The app's Application: registers itself with the app's static helpers and starts what the app
 * needs from the start (night mode, the browser store, the ad-block list, device discovery).
 */
package com.garvelin.cast.webvideo;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;
import androidx.work.Configuration;

import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.connectsdk.db.CSDKDB;

import unnamed.AppDao;
import unnamed.AppDatabase;
import unnamed.AdvertisingIdProvider;
import unnamed.AppUtils;
import unnamed.ApplicationInformationInterface;
import unnamed.BlockListLoader;
import unnamed.BrowserDatabase;
import unnamed.DiscoveryManager;
import unnamed.HttpServerHelper;
import unnamed.SubtitleFetcher;

public class WebVideoCasterApplication extends Application implements Configuration.Provider, ApplicationInformationInterface {
    private AppDao appDao;

    /** The app's Room store, opened on first use. */
    public static AppDao appDao() {
        WebVideoCasterApplication app = AppUtils.getApplication();
        synchronized (app) {
            if (app.appDao == null) {
                app.appDao = Room.databaseBuilder(app, AppDatabase.class, "app.db").build().appDao();
            }
            return app.appDao;
        }
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.setApplication(this);
        NightMode.NightModeHelper.applyNightMode();
        BrowserDatabase.init(this);
        BlockListLoader.loadBlockList();
        deviceDatabase = Room.databaseBuilder(this, CSDKDB.class, "csdkdb").addMigrations(CSDKDB.MIGRATION_1_2).build();
        DiscoveryManager.init(this);
        CastSessionManager.getInstance(this);
        DiscoveryManager.getInstance().addListener(deviceDatabase.discoveredServiceDao().saver(deviceDatabase.getQueryExecutor()));
        DiscoveryManager.getInstance().start();
        AppUtils.prefs().startSession();
        HttpServerHelper.createHttpServer();
    }

    private CSDKDB deviceDatabase;

    public CSDKDB getDeviceDatabase() {
        return deviceDatabase;
    }

    /** The local address of the subtitle last fetched for the device, or null. */
    public String getSubtitleUrl() {
        return SubtitleFetcher.lastUrl;
    }

    /** A path on the local server as a full address, the one devices on the network reach (ServerInfo.localUrl). */
    public String toAbsoluteUrl(String path) {
        return unnamed.ServerInfo.localUrl() + path.substring(1);
    }

    /** A full address on the local server as its path (with the query), for a request dispatcher. */
    public String toLocalPath(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        return uri.getEncodedQuery() == null ? uri.getEncodedPath() : uri.getEncodedPath() + "?" + uri.getEncodedQuery();
    }

    public AdvertisingIdProvider getAdvertisingIdProvider() {
        return new AdvertisingIdProvider();
    }

    /** WorkManager (the downloads) starts on first use with this configuration. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The default process named outright: under Robolectric a manifest with meta-data leaves the
        // application's process name unset, and WorkManager would take this for a secondary process.
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    /** Completes a download's request headers: the browser's User-Agent when they have none. */
    public static void prepareHeaders(java.util.Map<String, String> headers) {
        if (headers != null && !headers.containsKey("User-Agent")) {
            headers.put("User-Agent", AppUtils.getDefaultUserAgent());
        }
    }

    private unnamed.WebVideo playingVideo;

    private final PlayedMediaSaver playedMediaSaver = new PlayedMediaSaver(this);

    /**
     * Keeps the video as the playing video and, when a device is connected, plays its first source
     * there from the source's start (its position is then saved as it plays).
     */
    public void playVideo(unnamed.WebVideo video) {
        playingVideo = video;
        AppUtils.log("Playing " + video.getTitle() + " " + video);
        CastSessionManager session = CastSessionManager.getInstance(this);
        unnamed.WebVideo.OtherSource source = video.getOtherSource(0);
        if (session.isConnected() && source != null) {
            session.addListener(playedMediaSaver);
            session.playVideoStopping(unnamed.PlaylistMedia.of(video, source), source.getStart(), -1, 0);
        }
    }

    public unnamed.WebVideo getPlayingVideo() {
        return playingVideo;
    }

    /** Whether remote media goes to the Roku through the local proxy (preference "use_proxy", on by default). */
    public boolean getUseProxy() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_proxy", true);
    }

    /** The signed-in account's name; none without sign-in. */
    public String getAccountName() {
        return null;
    }

    /** Makes a local image reachable by the TV: its address on the local server. */
    public String uploadImage(String path) {
        return unnamed.ServerInfo.localUrl() + "file" + path;
    }

    /** The video.js version the receiver page uses ("5" or "6"): the remote setting "vjs_version". */
    public String getVjsVersion() {
        unnamed.RemoteConfig config = unnamed.RemoteConfig.getInstance();
        return config == null ? null : config.getString("vjs_version");
    }

    // what the cast session asks of its host

    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool();
    private final androidx.lifecycle.MutableLiveData<Integer> liveSetting = new androidx.lifecycle.MutableLiveData<>(0);
    private unnamed.SubtitleInfo subtitle;
    private unnamed.MediaInfo startedMedia;

    public java.util.concurrent.Executor getExecutor() {
        return executor;
    }

    private android.content.SharedPreferences settings() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onMediaStarted(unnamed.MediaPlayer player, unnamed.MediaInfo media) {
        startedMedia = media;
        AppUtils.logEvent("media_started", media.getMimeType(), player == null ? null : player.getClass().getSimpleName());
        if (media.getType() == unnamed.MediaInfo.MediaType.IMAGE) {
            // each image shown starts the slideshow timer
            com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper.Companion.getInstance().lastSlideTime = System.currentTimeMillis();
            com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper.Companion.getInstance().checkIfItShouldLoadNextImage();
        }
    }

    public unnamed.MediaInfo getStartedMedia() {
        return startedMedia;
    }

    @Override
    public unnamed.NetworkState.PromptMode getTvAppPromptMode() {
        return unnamed.NetworkState.PromptMode.valueOf(settings().getString("pref_tv_app_prompt", "PROMPT"));
    }

    @Override
    public void setTvAppPromptMode(unnamed.NetworkState.PromptMode mode) {
        settings().edit().putString("pref_tv_app_prompt", mode.name()).apply();
    }

    @Override
    public void reportIssue(String issue) {
        AppUtils.reportException(new Exception(issue));
    }

    @Override
    public boolean isHostFeatureOn() {
        return settings().getBoolean("pref_host_feature", false);
    }

    @Override
    public boolean shouldPauseOnRing() {
        return settings().getBoolean("pref_pause_on_ring", true);
    }

    /** The address a local proxy address stands for; other addresses as they are. */
    @Override
    public String resolveUrl(String url) {
        String prefix = toAbsoluteUrl("/proxy/");
        if (url == null || !url.startsWith(prefix)) {
            return url;
        }
        String id = url.substring(prefix.length()).split("/")[0];
        unnamed.ProxyEntry entry = unnamed.UrlRegistry.getEntry(id);
        return entry == null ? url : entry.getUrl();
    }

    @Override
    public androidx.lifecycle.LiveData<Integer> getLiveSetting() {
        return liveSetting;
    }

    @Override
    public void showError(Throwable error) {
        android.widget.Toast.makeText(this, String.valueOf(error.getMessage()), android.widget.Toast.LENGTH_LONG).show();
    }

    /** Seconds a rewind skips back. */
    @Override
    public int getRewindSeconds() {
        return settings().getInt("pref_rewind_seconds", 10);
    }

    /** Seconds a fast-forward skips ahead. */
    @Override
    public int getForwardSeconds() {
        return settings().getInt("pref_forward_seconds", 30);
    }

    @Override
    public boolean shouldStartReconnect() {
        return settings().getBoolean("pref_reconnect", true);
    }

    @Override
    public boolean isAutoPlayEnabled() {
        return settings().getBoolean("pref_autoplay", true);
    }

    @Override
    public String getProxiedUrl(String url) {
        return unnamed.ProxyServlet.buildUrl(url, null, false, null);
    }

    @Override
    public boolean shouldOpenPlayer() {
        return settings().getBoolean("pref_open_player", false);
    }

    @Override
    public String normalizeUrl(String url) {
        return resolveUrl(url);
    }

    @Override
    public void setSubtitle(unnamed.SubtitleInfo subtitle) {
        this.subtitle = subtitle;
    }

    public unnamed.SubtitleInfo getSubtitle() {
        return subtitle;
    }

    // Cast framework settings (default preferences)

    public boolean isResumeSavedSessionEnabled() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_cast_resume_session", true);
    }

    public boolean isCastNotificationEnabled() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_cast_notification", true);
    }

    // what the player screens ask of the app

    @Override
    public String getAppUserId() {
        return AppUtils.uuid();
    }

    @Override
    public String getAdUnitId() {
        return unnamed.AdConfig.adUnitId();
    }

    @Override
    public boolean areAdsAllowed() {
        return AppUtils.prefs().adsAllowed();
    }

    @Override
    public boolean isSlideshowForced() {
        return settings().getBoolean("pref_slideshow_forced", false);
    }

    @Override
    public void showPurchaseDialog(android.app.Activity activity, String source, kotlin.jvm.functions.Function0<kotlin.Unit> onPurchased, boolean fromStart) {
        unnamed.PurchaseHelper.showPurchaseDialog(activity, source, onPurchased);
    }

    @Override
    public void showHelp(android.app.Activity activity, String topic) {
        unnamed.AlertHelper.showMessage(activity, getString(com.air.caster.R.string.help_title), getString(com.air.caster.R.string.help_message), null);
    }

    /** Asks for consent where needed, then starts the ad SDKs. */
    @Override
    public void initializeAds(android.app.Activity activity, unnamed.AnalyticsAndAdsInitializedListener listener) {
        unnamed.GDPRUtils.INSTANCE.checkConsent(activity, getAdUnitId(), listener, 0, false);
    }

    @Override
    public String getConsentAppId() {
        unnamed.RemoteConfig config = unnamed.RemoteConfig.getInstance();
        return config == null ? null : config.getString("consent_app_id");
    }

    @Override
    public void onGdprStatusChanged(Context context, boolean isGDPRRequired, boolean isUserInGDPRRegion) {
        unnamed.GDPRUtils.setGdprApplies(context, isGDPRRequired);
    }

    @Override
    public void initAnalyticsAndAds(Context context, String oneAdUnitID, unnamed.AnalyticsAndAdsInitializedListener listener, Boolean consentAlreadyGiven) {
        unnamed.GDPRUtils.continueInit(context, oneAdUnitID, listener, 0, false);
    }

    @Override
    public String getPrivacyPolicyUrl() {
        unnamed.RemoteConfig config = unnamed.RemoteConfig.getInstance();
        String url = config == null ? null : config.getString("privacy_policy_url");
        return url == null ? "" : url;
    }

    @Override
    public void setLastInterstitialTime(long time) {
        AppUtils.prefs().setLastInterstitialTime(time);
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
        AppUtils.log("Paused " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {
        AppUtils.log("Resumed " + activity.getClass().getSimpleName());
    }

    // what the casting notification asks of the app

    @Override
    public String getAppName() {
        return getString(com.air.caster.R.string.app_name);
    }

    @Override
    public boolean isServingContent() {
        unnamed.MediaInfo media = CastSessionManager.getInstance(this).getMediaInfo2();
        return AppUtils.getPort() > 0 && media != null && media.getUrl().contains(":" + AppUtils.getPort() + "/");
    }

    @Override
    public io.reactivex.Single<Boolean> getServingContentSingle() {
        return io.reactivex.Single.fromCallable(this::isServingContent);
    }

    @Override
    public boolean isSlideShowActive() {
        return false;
    }

    @Override
    public boolean isAlbumArtEnabled() {
        return settings().getBoolean("pref_album_art", true);
    }

    @Override
    public Object checkDozeState(kotlin.coroutines.Continuation<? super Boolean> continuation) {
        // On the default dispatcher, not the caller's; withContext may also return the value without suspending, which the Java caller then hands on itself.
        return kotlinx.coroutines.BuildersKt.withContext(kotlinx.coroutines.Dispatchers.getDefault(),
                (scope, blockContinuation) -> unnamed.DozeSettings.getPreferences(this).getBoolean("pref_doze_while_playing", false), continuation);
    }

    @Override
    public io.reactivex.Observable<Boolean> dozeStateObservable() {
        return io.reactivex.Observable.fromCallable(() -> ((android.os.PowerManager) getSystemService(POWER_SERVICE)).isDeviceIdleMode());
    }

    @Override
    public boolean hasVolumeControl() {
        return !unnamed.AppConfig.isTv;
    }

    /** A notification failed because the system server died; logged. */
    public void reportDeadSystem(Object detail) {
        AppUtils.log("Dead system " + detail);
    }
}
