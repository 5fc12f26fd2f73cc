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

    int getSubtitleSize();

    int getSubtitleOffset();

    boolean shouldStartReconnect();

    boolean isAutoPlayEnabled();

    String getProxiedUrl(String url);

    boolean shouldOpenPlayer();

    String normalizeUrl(String url);

    void setSubtitle(SubtitleInfo subtitle);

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

    /** Suspends: whether the device went idle (doze) while casting before. */
    Object checkDozeState(kotlin.coroutines.Continuation<? super Boolean> continuation);

    /** Whether the device is idle (doze) now. */
    io.reactivex.Observable<Boolean> dozeStateObservable();

    /** Whether the phone's volume keys control the device's volume (not on a TV). */
    boolean hasVolumeControl();
}
