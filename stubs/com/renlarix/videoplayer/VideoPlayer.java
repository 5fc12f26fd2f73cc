package com.renlarix.videoplayer;

/**
 * Stand-in for the ad SDK's VAST VideoPlayer, only its fullscreen toggle: with an external control
 * set, the toggle asks the control and the player switches when the control calls back.
 */
public class VideoPlayer {
    private long autoCloseEndCardDelayMillis;
    private ExternalFullscreenControl fullscreenControl;
    private boolean fullscreen;

    public interface ExternalFullscreenControl {
        void onFullscreenRequested(boolean enterFullscreen, Runnable completeAction);
    }

    public void setAutoCloseEndCardDelayMillis(long millis) {
        autoCloseEndCardDelayMillis = millis;
    }

    public void enableExternalFullscreenControl(ExternalFullscreenControl control) {
        fullscreenControl = control;
    }

    /** The player's fullscreen button. */
    public void toggleFullscreen() {
        boolean enter = !fullscreen;
        if (fullscreenControl == null) {
            fullscreen = enter;
        } else {
            fullscreenControl.onFullscreenRequested(enter, () -> fullscreen = enter);
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
