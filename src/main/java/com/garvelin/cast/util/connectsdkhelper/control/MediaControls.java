/*
 * Sends play, pause, stop, seek and skip commands for the media on the connected cast device
 * through the shared CastSessionManager. Most commands take the device's MediaControl from the
 * manager, do nothing when it is null, and pass a RefreshCallback so a successful command is
 * followed by a fresh play-state request and a failure shows a toast. The timed skips first ask
 * the device for its current position and then seek relative to it through the manager.
 * refreshState uses the manager's cached play state when it is valid, otherwise it requests one,
 * and then re-sends play or pause to match that state.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.garvelin.cast.util.connectsdkhelper.R;

import unnamed.MediaControl;
import unnamed.ResponseListener;
import unnamed.ServiceError;

public class MediaControls {
    private static final String TAG = "com.garvelin.cast.util.connectsdkhelper.control.s";
    /**
     * Every command goes through this manager, which supplies the connection state, the
     * MediaControl, the skip step sizes and the cached play state.
     */
    private CastSessionManager controller;

    /**
     * Shared result handler for commands: success asks the manager to refresh the play state with
     * no listener of its own, and an error becomes a toast.
     */
    private class RefreshCallback implements ResponseListener {

        @Override
        public void onSuccess(Object object) {
            controller.requestPlayState(null, true);
        }

        @Override
        public void onError(ServiceError pe) {
            showError(pe);
        }
    }

    public MediaControls(CastSessionManager controller) {
        this.controller = controller;
    }

    private void showError(ServiceError pe) {
        Log.w(TAG, "Error controlling media ", pe);
        // When pe is null the toast ends in the text "null", because null is concatenated into the
        // message.
        String errorCode = pe == null ? null : String.valueOf(pe.getCode());

        Context context = controller.getAppContext();
        Toast.makeText(context, context.getString(R.string.media_control_error) + " " + errorCode, Toast.LENGTH_LONG).show();
    }

    /**
     * Re-sends the command that matches a reported state: Playing and Buffering call play(), while
     * Paused and Unknown call pause(). Any other state sends nothing.
     */
    private void updateState(MediaControl.PlayState state) {
        switch (state) {
            case Playing:
                play();
                break;
            case Unknown:
            case Paused:
                pause();
                break;
            case Buffering:
                play();
                break;
        }
    }

    /**
     * Only sends when the manager reports a connection and a MediaControl exists; otherwise
     * nothing happens and no callback runs.
     */
    public void stop() {
        if (controller.isConnected()) {
            MediaControl mc = controller.getMediaControl();
            if (mc != null) {
                mc.stop(new RefreshCallback());
            }
        }
    }

    /**
     * Unlike stop(), this does not check isConnected(). A position request is sent even when there
     * is no MediaControl.
     */
    public void play() {
        MediaControl mc = controller.getMediaControl();
        if (mc != null) {
            mc.play(new RefreshCallback());
        }
        controller.requestPosition(null);
    }

    public void pause() {
        MediaControl mc = controller.getMediaControl();
        if (mc != null) {
            mc.pause(new RefreshCallback());
        }
        controller.requestPosition(null);
    }

    /**
     * Position 0 is the start of the media; the callback refreshes the play state afterwards.
     */
    public void seekToStart() {
        if (controller.isConnected()) {
            MediaControl mc = controller.getMediaControl();
            if (mc != null) {
                mc.seek(0, new RefreshCallback());
            }
        }
    }

    public void rewind(final int seconds) {
        if (controller.isConnected()) {
            controller.requestPosition(new MediaControl.PositionListener() {
                @Override
                public void onSuccess(Long position) {
                    // A device that answers no position gives nothing to skip back from.
                    if (position == null) return;
                    // Offset in milliseconds. For example, getRewindSeconds() 3 and seconds 10 give
                    // 3 * 1000 * 10 = 30000.
                    int offset = controller.getRewindSeconds() * 1000 * seconds;
                    long newPosition = position - offset;
                    // A target before the start is clamped to 0. For example, position 20000 with
                    // offset 30000 gives -10000, which becomes 0.
                    if (newPosition < 0) {
                        newPosition = 0;
                    }

                    controller.seekAndRefresh((int) newPosition);
                }

                @Override
                public void onError(ServiceError pe) {
                    showError(pe);
                }
            });
        }
    }

    public void fastForward(final int seconds) {
        Log.w(TAG, "SKIP");
        if (controller.isConnected()) {
            Log.w(TAG, "SKIP connected");
            controller.requestPosition(new MediaControl.PositionListener() {
                @Override
                public void onSuccess(Long position) {
                    Log.w(TAG, "SKIP pos " + position);
                    if (position == null) return;

                    // Offset in milliseconds, as in rewind. For example, getForwardSeconds() 10
                    // with seconds 1 at position 60000 gives 60000 + 10000 = 70000.
                    int offset = controller.getForwardSeconds() * 1000 * seconds;
                    long newPosition = position + offset;

                    controller.seekAndRefresh((int) newPosition);
                }

                @Override
                public void onError(ServiceError pe) {
                    Log.w(TAG, "SKIP error", pe);
                    showError(pe);
                }
            });
        }
    }

    /**
     * When connected, schedules a state refresh, tells the manager the user stopped, then stops
     * the media. When not connected, the manager's disconnect handling runs instead.
     */
    public void resume() {
        if (controller.isConnected()) {
            controller.scheduleStateRefresh();
            MediaControl mediaControl = controller.getMediaControl();
            if (mediaControl != null) {
                controller.notifyUserStopped();
                mediaControl.stop(new RefreshCallback());
            }
        } else {
            controller.handleDisconnect();
        }
    }

    /**
     * A valid cached state is applied at once without asking the device. Otherwise the state is
     * requested, and updateState runs only when the reply arrives.
     */
    public void refreshState() {
        MediaControl.PlayState state = controller.getLastPlayStatus();
        if (controller.isValidStatus(state)) {
            Log.i(TAG, "Got existing state " + state);
            updateState(state);
        } else {
            Log.w(TAG, "Did not get playing for last state, requesting. " + state);
            MediaControl.PlayStateListener requestPlayState = new MediaControl.PlayStateListener() {
                @Override
                public void onSuccess(MediaControl.PlayState object) {
                    updateState(object);
                }

                @Override
                public void onError(ServiceError pe) {
                    // A failed request goes to the manager's player-state error handling rather
                    // than to a toast.
                    controller.onPlayerStateError(pe, true);
                }
            };
            controller.requestPlayState(requestPlayState, true);
        }
    }

    /**
     * Asks the device for its position before the media is replayed (with other subtitles), so the
     * replay starts where it was.
     */
    public void prepareReload() {
        controller.requestPosition(null);
    }

    /** Pauses while playing, else plays. */
    public void togglePlayPause() {
        if (controller.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /** The device's own rewind. */
    public void rewind() {
        MediaControl mc = controller.getMediaControl();
        if (mc != null) {
            mc.rewind(new RefreshCallback());
        }
    }

    /** The device's own fast-forward. */
    public void fastForward() {
        MediaControl mc = controller.getMediaControl();
        if (mc != null) {
            mc.fastForward(new RefreshCallback());
        }
    }

    /** Seeks back by the rewind step (the player screen's jump buttons). */
    public void jumpBack() {
        rewind(1);
    }

    /** Seeks ahead by the fast-forward step. */
    public void jumpForward() {
        fastForward(1);
    }
}
