/*
 * What the cast session asks of the app that hosts it: its context, settings, the local server's
 * addresses and what it does when media starts. The Application implements it.
 */
package unnamed;

import android.content.Context;

import androidx.lifecycle.LiveData;

public interface ApplicationInformationInterface {
    Context getApplicationContext();

    void onMediaStarted(MediaPlayer player, MediaInfo media);

    NetworkState.PromptMode getTvAppPromptMode();

    void setTvAppPromptMode(NetworkState.PromptMode mode);

    void reportIssue(String issue);

    boolean isHostFeatureOn();

    boolean shouldPauseOnRing();

    String resolveUrl(String url);

    LiveData<Integer> getLiveSetting();

    void showError(Throwable error);

    int getRewindSeconds();

    int getForwardSeconds();

    boolean shouldStartReconnect();

    boolean isAutoPlayEnabled();

    String getProxiedUrl(String url);

    boolean shouldOpenPlayer();

    String normalizeUrl(String url);

    void setSubtitle(SubtitleInfo subtitle);

    // What the player screens ask of the app: ads, purchases, help

    /** The install's id (Context already has a getUserId). */
    String getAppUserId();

    String getAdUnitId();

    boolean areAdsAllowed();

    boolean isSlideshowForced();

    void showPurchaseDialog(android.app.Activity activity, String source, kotlin.jvm.functions.Function0<kotlin.Unit> onPurchased, boolean fromStart);

    void showHelp(android.app.Activity activity, String topic);

    void initializeAds(android.app.Activity activity, AnalyticsAndAdsInitializedListener listener);

    String getConsentAppId();

    void onGdprStatusChanged(Context context, boolean isGDPRRequired, boolean isUserInGDPRRegion);

    void initAnalyticsAndAds(Context context, String oneAdUnitID, AnalyticsAndAdsInitializedListener listener, Boolean consentAlreadyGiven);

    String getPrivacyPolicyUrl();

    void setLastInterstitialTime(long time);

    void onActivityPaused(android.app.Activity activity);

    void onActivityResumed(android.app.Activity activity);

    /** A screen told of the store's answers. */
    interface BillingListener {
        void onBillingError(int code, String debugMessage);

        void onPurchasesUpdated();
    }

    /** The app's name as the user sees it. */
    String getAppName();

    /** Whether the media on the device comes from the local server. */
    boolean isServingContent();

    /** isServingContent, asked off the main thread. */
    io.reactivex.Single<Boolean> getServingContentSingle();

    /** Whether a screen runs a timed slideshow of its own (the setting pref.slide.enabled is apart). */
    boolean isSlideShowActive();

    java.util.concurrent.Executor getExecutor();

    /** Whether the notification and the system's media controls show the media's artwork. */
    boolean isAlbumArtEnabled();

    /** May suspend: whether the device went idle (doze) while casting before. */
    Object checkDozeState(kotlin.coroutines.Continuation<? super Boolean> continuation);

    /** Whether the device is idle (doze) now. */
    io.reactivex.Observable<Boolean> dozeStateObservable();

    /** Whether the phone's volume keys control the device's volume (not on a TV). */
    boolean hasVolumeControl();
}
