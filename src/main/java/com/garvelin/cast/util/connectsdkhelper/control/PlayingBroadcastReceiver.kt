/*
 * Turns media-button broadcasts and the app's own playback actions into calls on the shared
 * CastSessionManager's media controls. onReceive logs an analytics event and passes the intent to
 * handleIntent. handleIntent runs the command in a coroutine on the IO dispatcher, so onReceive
 * returns before the player is touched. Hardware keys act only on key release, while custom
 * actions map directly to toggle, play, pause, stop, one-step seeks and continuous seeks. Any
 * throwable raised while handling the intent is caught and logged, so a failed command never
 * escapes the coroutine.
 */
package com.garvelin.cast.util.connectsdkhelper.control

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ActivityUtils
import unnamed.AppUtils

class PlayingBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppUtils.logEvent(
            "broadcast_notification",
            "PlayingBroadcastReceiver",
            null
        )
        handleIntent(context, intent)
    }

    companion object {
        /**
         * Resolved once, on the first broadcast that reaches a player call, and shared by every
         * receiver instance because it lives in the companion object.
         */
        private val player by lazy { CastSessionManager.getInstance(null) }
        private val logTag by lazy { PlayingBroadcastReceiver::class.java.name }

        protected fun handleIntent(context: Context, intent: Intent) {
            // A fresh scope is created per broadcast and is not cancelled when onReceive returns,
            // so the command can finish after the receiver call has ended.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    Log.i(logTag, "PlayingBroadcastReceiver Intent ${intent.action}")
                    when (intent.action) {
                        Intent.ACTION_MEDIA_BUTTON -> {
                            val mediaEvent =
                                intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                            // A single key press delivers both ACTION_DOWN and ACTION_UP, so
                            // filtering on ACTION_UP makes one press trigger one command instead
                            // of two. A missing KeyEvent extra is silently ignored.
                            if (mediaEvent != null && mediaEvent.action == KeyEvent.ACTION_UP) {
                                when (val action = mediaEvent.keyCode) {
                                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                        player.mediaControls.togglePlayPause()
                                    }

                                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                        player.mediaControls.play()
                                    }

                                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                        player.mediaControls.pause()
                                    }

                                    KeyEvent.KEYCODE_MEDIA_REWIND -> {
                                        // A seekable session gets a single step back. A session
                                        // that cannot seek but can rewind gets a plain rewind. If
                                        // neither is supported, the key does nothing.
                                        if (player.canSeek()) {
                                            // One step, as the custom back action.
                                            player.mediaControls.rewind(1)
                                        } else if (player.canRewind()) {
                                            player.mediaControls.rewind()
                                        }
                                    }

                                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                                        // Same preference order as rewind: a one-step seek first,
                                        // then a plain fast forward, otherwise no action.
                                        if (player.canSeek()) {
                                            player.mediaControls.fastForward(1)
                                        } else if (player.canFastForward()) {
                                            player.mediaControls.fastForward()
                                        }
                                    }

                                    else -> {
                                        Log.w(logTag, "Unexpected media action $action")
                                    }
                                }
                            }
                        }

                        "com.garvelin.cast.playtoggle" -> {
                            player.mediaControls.togglePlayPause()
                        }

                        "com.garvelin.cast.play" -> {
                            player.mediaControls.play()
                        }

                        "com.garvelin.cast.pause" -> {
                            player.mediaControls.pause()
                        }

                        "com.garvelin.cast.stop" -> {
                            // When isStartAllowed is true, playback is stopped but the device
                            // stays connected. Otherwise the whole device session is dropped.
                            if (player.isStartAllowed()) {
                                player.mediaControls.stop()
                            } else {
                                // The session disconnects on the UI thread.
                                ActivityUtils.runOnUiThread { player.disconnectDevice() }
                            }
                            // Runs after either branch, so the notification is rechecked on every
                            // stop action.
                            player.checkIfNotificationShouldBeRemoved(context)
                        }

                        "com.garvelin.cast.forward" -> {
                            // Unlike the media-key path, this one-step forward is sent without
                            // checking canSeek.
                            player.mediaControls.fastForward(1)
                        }

                        "com.garvelin.cast.back" -> {
                            player.mediaControls.rewind(1)
                        }

                        "com.garvelin.cast.fastforward" -> player.mediaControls.fastForward()
                        "com.garvelin.cast.rewind" -> player.mediaControls.rewind()
                        else -> Log.w(logTag, "Unexpected action ${intent.action}")
                    }
                } catch (u: Throwable) {
                    // The intent action is included so the failing command can be identified from
                    // the log.
                    Log.w(logTag, "Error changing playback status ${intent.action}", u)
                }
            }
        }
    }
}
