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
}
