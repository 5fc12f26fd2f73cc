package com.yahoo.ads;

import android.net.Uri;
import android.os.Parcelable;
import android.view.AbsSavedState;
import android.view.SurfaceView;

import unnamed.Provider;

/**
 * VideoPlayers display video on a SurfaceView and can play
 * or stop a video.
 */
public interface VideoPlayer extends Provider {
    /**
     * Listener interface for player events
     */
    interface Listener {
        /**
         * Called when buffering updates
         *
         * @param buffering the buffering value
         * @param percent   the percent value
         */
        void onBufferUpdated(int buffering, int percent);

        /**
         * Called when the player has completed playing media
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onCompleted(VideoPlayer player);

        /**
         * Called when error occurs
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onError(VideoPlayer player);

        /**
         * Called when the player has been paused
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onPaused(VideoPlayer player);

        /**
         * Called when the player has been prepared to start video playback
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onPrepared(VideoPlayer player);

        /**
         * Called when the player has been released
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onReleased(VideoPlayer player);

        /**
         * Called when seeking in video playback position is complete
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         * @param msec   the playback position in milliseconds
         */
        void onSeeked(VideoPlayer player, int msec);

        /**
         * Called when the player has started playback
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onStarted(VideoPlayer player);

        /**
         * Called when the player has stopped playback
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onStopped(VideoPlayer player);

        /**
         * Called when the player has been unloaded
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onUnloaded(VideoPlayer player);

        /**
         * Called when the volume is changed
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         * @param volume The new volume level
         */
        void onVolumeChanged(VideoPlayer player, float volume);

        /**
         * Called when the player is ready to start playing.
         *
         * @param player The {@link VideoPlayer} that's associated with this group of events
         */
        void onReady(VideoPlayer player);
    }

    /**
     * Sets a listener for the player events
     *
     * @param listener The listener
     */
    void addListener(final Listener listener);

    /**
     * Clears the player
     */
    void clear();

    /**
     * Get the current playback position
     *
     * @return the current position in milliseconds
     */
    int getCurrentPosition();

    /**
     * Get the duration of the media
     *
     * @return the duration in milliseconds
     */
    int getDuration();

    /**
     * Get the state of the VideoPlayer.
     *
     * @return the player state
     */
    int getState();

    /**
     * Get the volume for the player
     *
     * @return A float value for the player volume
     */
    float getVolume();

    /**
     * Get the player's buffer percentage level
     *
     * @return the percentage of the content that has been buffered
     */
    int getBufferedPercent();

    /**
     * Get the player's buffered position
     *
     * @return the buffered position
     */
    int getBufferedPosition();


    /**
     * Pauses this VideoPlayer
     */
    void pause();

    /**
     * Start or resume playback for this VideoPlayer.
     */
    void play();

    /**
     * Resets this VideoPlayer
     */
    void reset();

    /**
     * Restore this player from a saved state
     *
     * @param state The state as a {@link AbsSavedState}
     */
    void restoreState(final AbsSavedState state);

    /**
     * Save this player's state
     *
     * @param contents the base state
     *
     * @return An object describing the player's state.
     */
    AbsSavedState saveState(final Parcelable contents);

    /**
     * Seek to the designated playback position
     */
    void seekTo(int msec);

    /**
     * Sets the content for this VideoPlayer using a {@link Uri}
     *
     * @param uri the current URI
     */
    void setDataSource(Uri uri);

    /**
     * Sets the {@link SurfaceView} to display video playback
     *
     * @param surface the current SurfaceView
     */
    void setDisplay(SurfaceView surface);

    /**
     * Sets the player's relative volume
     *
     * @param volume - A float value for the player volume
     */
    void setVolume(float volume);

    /**
     * Stops this VideoPlayer.
     */
    void stop();

    /**
     * Prepares the VideoPlayer for playback
     */
    void prepare();

    /**
     * Removes the Listener associated with this VideoPlayer
     *
     * @param listener The listener
     */
    void removeListener(final Listener listener);

    /**
     * Unloads the VideoPlayer
     */
    void unload();

}
