/*
 * Checks the activity's playback state. When it is not playing, this starts one Rx backoff at a
 * time: it registers a BackoffStateCallback, is retried through RetryWithDelay, and is stored in
 * positionSubscription and the activity's disposables. When it is playing, this refreshes the
 * duration and occasionally re-requests a still unknown one.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.util.Log
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.TimeUnit
import unnamed.MediaControl
import unnamed.RetryWithDelay

internal class PlaybackBackoffTask(private val activity: PlayingActivity) {

    /**
     * Completes the emitter at once if playback is already playing; otherwise hands the emitter to
     * a BackoffStateCallback registered on mediaHelper.
     */
    private fun awaitPlaying(activity: PlayingActivity, emitter: ObservableEmitter<Boolean>) {
        if (activity.mediaHelper.playState != MediaControl.PlayState.Playing) {
            activity.mediaHelper.addCallback(PlayingActivity.BackoffStateCallback(emitter), true)
        } else {
            Log.w(PlayingActivity.tag, "State is playing now, ending backoff")
            emitter.onComplete()
        }
    }

    suspend operator fun invoke() {
        val state = activity.mediaHelper.playState
        if (state != MediaControl.PlayState.Playing) {
            Log.w(PlayingActivity.tag, "Playback state is not playing $state")
            // True when positionSubscription is null or already disposed, so a call made while a
            // backoff is live starts nothing new.
            if (activity.positionSubscription?.isDisposed != false) {
                Log.i(PlayingActivity.tag, "Starting state backoff")
                val backoff =
                    Observable.create<Boolean> { emitter -> awaitPlaying(activity, emitter) }
                        .retryWhen(
                            RetryWithDelay(
                                1L,
                                TimeUnit.SECONDS,
                                10
                            )
                        )

                activity.positionSubscription = backoff.subscribe(
                    BackoffResultHandler(activity),
                    BackoffErrorLogger,
                    { onBackoffTimeout(activity) }
                )
                PlayingActivity.disposablesOf(activity).add(activity.positionSubscription)
            }
        } else {
            activity.updateDurationFor()

            // Example: duration 0 with position 120000 passes; the request stops once the duration
            // is positive or the position reaches 300000.
            if (activity.mediaHelper.duration <= 0L && activity.mediaHelper.position < 5 * 60 * 1000) {
                // While the duration is still unknown, ask for it again about once every ten seconds
                if (System.currentTimeMillis() / 1000 % 10 == 0L) {
                    Log.i(PlayingActivity.tag, "Getting duration again")
                    activity.mediaHelper.requestDuration(null)
                }
            }
        }

    }

    /**
     * Completion handler of the backoff; disposing positionSubscription lets the next invoke start
     * a fresh backoff.
     */
    private fun onBackoffTimeout(activity: PlayingActivity) {
        Log.w(PlayingActivity.tag, "state backoff Never got position")
        activity.positionSubscription?.dispose()
    }
}
