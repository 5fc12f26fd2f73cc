/*
 * Shows and controls the media that CastSessionManager is casting, reaching the session through
 * MediaHelper. onResume registers the weakly held EventListener with the session, refreshes the
 * media and banners, and starts two loops: a retried position request and a once-a-second playback
 * task. onPause cancels the loop and unregisters the same listener, and onDestroy disposes every
 * RxJava subscription the screen collected. Session events either redraw the play button and times
 * or close the screen. The dialogs and menus send the user's choices straight to the session.
 */
package com.garvelin.cast.util.connectsdkhelper.ui

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.air.caster.R
import com.connectsdk.service.DeviceService
import com.garvelin.cast.util.connectsdkhelper.control.CastEventListener
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager
import com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper
import com.garvelin.cast.util.connectsdkhelper.control.MediaControls
import com.garvelin.utils.ads.BaseAdActivity
import com.getkeepsafe.taptargetview.TapTargetView
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ActivityUtils
import unnamed.AlertHelper
import unnamed.ApplicationInformationInterface
import unnamed.ConnectableDevice
import unnamed.DialogHelper
import unnamed.DozeSettings
import unnamed.MediaControl
import unnamed.MediaInfo
import unnamed.MediaPlayer
import unnamed.Notifier
import unnamed.PlayingActivityBinding
import unnamed.RetryWithDelay
import unnamed.ServiceError

/**
 * The player screen: the title, position and duration of the media on the device and the buttons
 * that control it (clicks go to handleClick). Images open the image remote instead.
 */
class PlayingActivity : BaseAdActivity(), View.OnClickListener, ApplicationInformationInterface.BillingListener {
    /**
     * Assigned first in onCreate. bannerAdapter's lazy initialiser also reads binding, so it must
     * not be touched before then.
     */
    lateinit var binding: PlayingActivityBinding
    /**
     * The lazy initialiser casts the application, which therefore has to implement
     * ApplicationInformationInterface.
     */
    val mediaHelper: MediaHelper by lazy {
        MediaHelper(CastSessionManager.getInstance(application as ApplicationInformationInterface))
    }
    var positionSubscription: Disposable? = null
    /**
     * Each emission triggers one rewind or fast-forward through the subscriptions made in
     * onCreate; the Boolean value itself is ignored.
     */
    val rewindEvents: PublishSubject<Boolean> = PublishSubject.create()
    val forwardEvents: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * When true and the duration is known (above 0), the duration field shows the time left
     * instead of the total.
     */
    var isShowRemainingTime = false
    /**
     * Disposed only in onDestroy. Each onResume adds another subscription, so the list grows
     * across resumes until the screen is destroyed.
     */
    private val disposables = ArrayList<Disposable?>()
    private val events = EventListener(this)
    /**
     * Holds the loop started in each onResume; onPause cancels it.
     */
    private var ticker: Job? = null
    /**
     * Non-null while the battery hint is on screen, which stops updateMedia from opening a second
     * one.
     */
    private var tapTarget: TapTargetView? = null
    private val bannerAdapter: BannerPagerAdapter by lazy { BannerPagerAdapter(this, binding.bannerIndicator) }

    /** The session's calls that this screen and its pieces use, under the names they use. */
    class MediaHelper(val session: CastSessionManager) {
        /**
         * The helper is its own route controller.
         */
        fun routeController() = this
        fun showRoutes(activity: AppCompatActivity, callback: CastSessionManager.ConnectCallback?) =
            session.openDevicePicker(activity, true, callback)
        fun mediaControls(): MediaControls = session.mediaControls
        fun supportsVolumeControl() = session.canControlVolume()
        /**
         * These getters return the values last cached by the session and send no request;
         * updateDurationFor asks for a fresh position before reading them.
         */
        val playState: MediaControl.PlayState? get() = session.lastPlayStatus
        fun addCallback(callback: MediaControl.PlayStateListener, wrap: Boolean) = session.requestPlayState(callback, wrap)
        val duration: Long get() = session.lastDuration
        val position: Long get() = session.lastPosition
        fun requestDuration(listener: MediaControl.DurationListener?) = session.requestDuration(listener)
    }

    companion object {
        val tag: String by lazy(ActivityTagProvider)

        /**
         * Gives code outside the class access to the private subscription list.
         */
        fun disposablesOf(activity: PlayingActivity): MutableList<Disposable?> = activity.disposables
    }

    /** Emits once the device reports Playing; any other state is an error, so the backoff retries. */
    class BackoffStateCallback(private val emitter: ObservableEmitter<Boolean>) : MediaControl.PlayStateListener {
        override fun onSuccess(state: MediaControl.PlayState?) {
            if (state == MediaControl.PlayState.Playing) {
                emitter.onNext(true)
            } else {
                // tryOnError does nothing when the emitter is already finished or disposed, so a
                // late state report cannot raise an undeliverable error.
                emitter.tryOnError(Exception("Not playing yet: $state"))
            }
        }

        override fun onError(error: ServiceError) {
            emitter.tryOnError(error)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PlayingActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Every view listed routes its clicks to onClick and from there to handleClick.
        ActivityUtils.setOnClickListener(this, binding.subtitleButton, binding.previousButton, binding.nextButton,
            binding.routeIcon, binding.routeLabel, binding.openButton, binding.skipButton, binding.playPauseButton,
            binding.stopButton, binding.rewindButton, binding.forwardButton, binding.jumpForwardButton,
            binding.jumpBackButton, binding.durationText, binding.speedButton, binding.infoButton, binding.volumeButton,
            binding.triangleButton, binding.deviceMenuButton, binding.repeatButton, binding.audioTracksButton)
        binding.bannerPager.adapter = bannerAdapter
        binding.bannerIndicator.setViewPager(binding.bannerPager)
        // These subscriptions are created once per screen and live until onDestroy.
        disposables.add(rewindEvents.subscribe { mediaHelper.mediaControls().rewind() })
        disposables.add(forwardEvents.subscribe { mediaHelper.mediaControls().fastForward() })
        // With no scheduler given, requestCurrentMediaInfo runs on the calling main thread at
        // subscribe time; the true it returns is only there to give the callable a value.
        disposables.add(Observable.fromCallable { mediaHelper.session.requestCurrentMediaInfo(); true }
            .subscribe(MediaInfoIgnoreHandler, MediaInfoErrorLogger))
        updateRepeatTint()
        setupInterstitialIfEnabled()
        tryShowInterstitial("PA_On_Create", null, 0)
    }

    override fun onResume() {
        super.onResume()
        // Registering the listener before updateMedia means changes that arrive after the first
        // draw still reach the screen.
        mediaHelper.session.onActivityResumed(this, null, events, null)
        updateMedia()
        updateBanners()
        // The position backoff: asks until the device reports a position (10 tries, 1 s apart).
        disposables.add(Observable.create<Boolean> { emitter -> mediaHelper.session.requestPosition(PositionCallback(this, emitter)) }
            .retryWhen(RetryWithDelay(1L, TimeUnit.SECONDS, 10))
            .subscribe(PositionRetryHandler(this), PositionBackoffErrorLogger))
        // The state backoff runs once a second while the screen shows.
        ticker = CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main dispatcher. Cancelling the job in onPause stops it at the next
            // isActive check or during the delay.
            while (isActive) {
                PlaybackBackoffTask(this@PlayingActivity)()
                delay(1000)
            }
        }
    }

    override fun onPause() {
        // Stops the loop first, so no tick touches the views after pause; the next onResume starts
        // a fresh job.
        ticker?.cancel()
        // Clearing the field lets updateMedia show the hint again on resume, unless DozeSettings
        // records it as already shown.
        tapTarget?.dismiss(false)
        tapTarget = null
        // Unregisters the same EventListener instance that onResume registered.
        mediaHelper.session.onActivityPaused(this, null, events, null)
        super.onPause()
    }

    /** Volume keys go to the session first. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = mediaHelper.session.handleKeyEvent(event) || super.dispatchKeyEvent(event)

    override fun onDestroy() {
        // Disposes every collected subscription, including one for each position backoff started
        // by onResume.
        disposables.forEach { it?.dispose() }
        super.onDestroy()
    }

    override fun isYouTubeShowing(): Boolean = false

    override fun onBillingError(code: Int, debugMessage: String) {
        AlertHelper.showMessage(this, getString(R.string.U0), getString(R.string.w1, "" + code, debugMessage), null)
    }

    override fun onPurchasesUpdated() = updateBanners()

    override fun onClick(view: View) {
        // Each click gets a new main-thread scope so that handleClick can suspend; nothing here
        // cancels that scope.
        CoroutineScope(Dispatchers.Main).launch { handleClick(view, this@PlayingActivity) }
    }

    /** Shows the session's media: images go to the image remote, no media closes the screen. */
    private fun updateMedia() {
        // The screen closes when there is no media or the session is no longer connected.
        val media = mediaHelper.session.mediaInfo2
        if (media == null || !mediaHelper.session.isConnected) {
            FinishActivityAction(this)()
            return
        }
        // Image media opens the session's player screen for images, and this screen then finishes.
        if (media.type == MediaInfo.MediaType.IMAGE) {
            mediaHelper.session.openPlayerScreen(this, null, false)
            FinishActivityHandler(this)()
            return
        }
        binding.title.text = mediaHelper.session.mediaTitle
        binding.routeLabel.text = mediaHelper.session.connectedDeviceName
        setPaused(mediaHelper.session.isPausedStatus)
        // The battery check may suspend, so it runs in its own main-thread coroutine after the
        // text and play button are set.
        CoroutineScope(Dispatchers.Main).launch {
            val warn = MediaControlHelper.instance.shouldShowBatteryWarning()
            ActivityUtils.setVisible(warn, binding.triangleButton)
            // The hint appears only when the warning applies, no hint is currently open, and
            // DozeSettings has not recorded it as shown.
            if (warn && tapTarget == null && !DozeSettings.isPlaybackHintShown(this@PlayingActivity)) {
                tapTarget = ActivityUtils.showTapTarget(this@PlayingActivity, binding.triangleButton, R.string.A, R.string.z,
                    TapTargetListener(this@PlayingActivity))
            }
        }
    }

    private fun setPaused(paused: Boolean) {
        // Paused shows drawable n, otherwise drawable l.
        binding.playPauseButton.setImageResource(if (paused) R.drawable.n else R.drawable.l)
    }

    /** The promo pages, when the remote test shows them: remove ads while ads show, the Roku channel on a Roku. */
    private fun updateBanners() {
        val app = application as ApplicationInformationInterface
        // With the flag off every banner is removed; the Roku check below reads the flag again, so
        // it adds nothing in that case.
        if (!PlaybackBannerFlagProvider()) {
            bannerAdapter.clearBanners()
        } else if (app.areAdsAllowed()) {
            bannerAdapter.setBanner(Banner(1, R.string.remove_ads, R.string.banner_more, R.string.banner_remove_ads,
                R.drawable.n, View.OnClickListener {
                    // After the purchase dialog, the callback runs updateBanners again so the
                    // remove-ads banner reflects the purchase.
                    app.showPurchaseDialog(this, "playing_banner", { updateBanners() }, false)
                }), this)
        }
        // The Roku channel banner is added on top of whatever the branch above left in place.
        if (PlaybackBannerFlagProvider() && mediaHelper.session.isRokuLegacyConnected) {
            bannerAdapter.addBanner(Banner(2, R.string.banner_get, R.string.banner_more, R.string.banner_roku_channel,
                R.drawable.l, View.OnClickListener { app.showHelp(this, null) }))
        }
        // The pager is hidden whenever the adapter holds no pages.
        ActivityUtils.setVisible(bannerAdapter.count > 0, binding.bannerPager)
    }

    /** Asks the device for its position, then shows position and duration (or the time left). */
    suspend fun updateDurationFor() {
        // Waits at most 2 seconds for the device. Success, error and timeout all continue to the
        // same drawing code, and the isActive checks keep a late answer from resuming the
        // continuation again.
        withTimeoutOrNull(2000) {
            suspendCancellableCoroutine<Unit> { continuation ->
                mediaHelper.session.requestPosition(object : MediaControl.PositionListener {
                    override fun onSuccess(position: Long?) {
                        if (continuation.isActive) continuation.resume(Unit)
                    }

                    override fun onError(error: ServiceError?) {
                        if (continuation.isActive) continuation.resume(Unit)
                    }
                })
            }
        }
        // Both values come from the session's cache, which the request above may have refreshed.
        val position = mediaHelper.position
        val duration = mediaHelper.duration
        binding.positionText.text = formatTime(position)
        // For example, a duration of 600000 ms and a position of 150000 ms with remaining time on
        // gives "-7:30".
        binding.durationText.text = if (isShowRemainingTime && duration > 0) "-" + formatTime(duration - position) else formatTime(duration)
    }

    private fun formatTime(ms: Long): String {
        // Negative times show as "--:--"; a position past the duration therefore shows "---:--" in
        // remaining mode.
        if (ms < 0) return "--:--"
        val seconds = ms / 1000
        // For example, 3725000 ms is 3725 s, which gives "1:02:05", while 65000 ms gives "1:05".
        // The format uses the default locale.
        return if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) else String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    /** Loads a subtitle from an address, or turns subtitles off. */
    fun openSubtitleDialog() {
        val input = EditText(this)
        input.id = android.R.id.edit
        input.hint = "https://"
        AlertHelper.showDialog(AlertDialog.Builder(this).setTitle(R.string.subtitles).setView(input)
            .setPositiveButton(R.string.k0) { _, _ ->
                mediaHelper.session.applySubtitleUrl(this, getString(R.string.subtitles), input.text.toString())
            }
            .setNeutralButton(R.string.slideshow_off) { _, _ -> mediaHelper.session.removeSubtitles() }.create(), this)
    }

    /** Goes to a time (seconds, within the duration). */
    fun openSkipDialog() {
        val input = EditText(this)
        input.id = android.R.id.edit
        input.inputType = InputType.TYPE_CLASS_NUMBER
        // Prefilled with the current position in whole seconds, for example 125 for 125400 ms.
        input.setText((mediaHelper.position / 1000).toString())
        // The watcher gets the duration in whole seconds as its bound; the division and toInt both
        // truncate.
        input.addTextChangedListener(NumericRangeTextWatcher(input, (mediaHelper.duration / 1000).toInt()))
        // The positive button converts the typed seconds to milliseconds (90 becomes 90000). Empty
        // or non-numeric text skips the seek, and the dialog is dismissed either way.
        val dialog = MaterialDialog.Builder(this).customView(input, true).title(R.string.skip_to).positiveText(R.string.k0)
            .onPositive { shownDialog, _ ->
                input.text.toString().toIntOrNull()?.let { mediaHelper.session.seekAndRefresh(it * 1000) }
                DismissButtonListener().onClick(shownDialog, DialogAction.POSITIVE)
            }
            .dismissListener(NoOpDismissListener()).build()
        AlertHelper.showDialog(dialog, this)
    }

    fun openSpeedMenu() {
        val menu = PopupMenu(this, binding.speedButton)
        // Each item's id is its index in this array, so the third item (id 2) sets the speed to
        // 1.0.
        val speeds = doubleArrayOf(0.5, 0.75, 1.0, 1.25, 1.5, 2.0)
        speeds.forEachIndexed { i, speed -> menu.menu.add(0, i, i, "${speed}x") }
        menu.setOnMenuItemClickListener { item ->
            mediaHelper.session.setPlaybackSpeed(speeds[item.itemId])
            true
        }
        menu.show()
    }

    fun openVolumeDialog() {
        val bar = SeekBar(this)
        bar.id = android.R.id.progress
        bar.max = 100
        // The session's volume level is multiplied by 100 to fit the bar's range of 0 to 100, so
        // 0.35 starts the bar at 35.
        bar.progress = (mediaHelper.session.volumeLevel * 100).toInt()
        val dialog = MaterialDialog.Builder(this).customView(bar, false).title(R.string.volume_unsupported_title).positiveText(R.string.k0)
            .onPositive(DismissButtonListener()).dismissListener(NoOpDismissListener()).build()
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are sent, so setting the starting progress above sends no
                // volume; each step of a drag sends its percentage.
                if (fromUser) mediaHelper.session.setVolumePercent(progress, null)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        AlertHelper.showDialog(dialog, this)
    }

    /** The battery-saving warning; the listener is told when it closes. */
    fun openBatteryDialog(onClosed: Notifier.Listener = EmptyCallback()) {
        // The caller's listener is notified from the dialog's close callback; by default it gets
        // an EmptyCallback.
        DialogHelper.showDozeWarningDialog(this, true) { onClosed.onNotify() }
    }

    fun openDeviceMenu() {
        val menu = PopupMenu(this, binding.deviceMenuButton)
        // The menu has a single item, so any click disconnects the device and closes the screen.
        menu.menu.add(R.string.disconnect)
        menu.setOnMenuItemClickListener {
            mediaHelper.session.disconnectDevice()
            FinishActivityAction(this)()
            true
        }
        menu.show()
    }

    /** The audio tracks the device reported for the media; the chosen one is sent to the device. */
    fun openAudioTracks() {
        // With no media there is no dialog at all.
        val media = mediaHelper.session.mediaInfo2 ?: return
        val tracks = media.sources.orEmpty()
        // Each label is the track name, or its language when the name is empty. The chosen index
        // maps back to the same track, and nothing is sent when the session has no media player.
        AlertHelper.showDialog(AlertDialog.Builder(this).setTitle(R.string.audio_tracks)
            .setItems(tracks.map { it.name.ifEmpty { it.language } }.toTypedArray()) { _, which ->
                mediaHelper.session.mediaPlayer?.setAudioTrack(tracks[which], media)
            }.create(), this)
    }

    fun updateRepeatTint() {
        // Repeat is off unless the preference says otherwise; when on, the button is tinted with
        // color q.
        val repeat = DozeSettings.getPreferences(this).getBoolean("pref_cast_repeat", false)
        if (repeat) binding.repeatButton.setColorFilter(ContextCompat.getColor(this, R.color.q)) else binding.repeatButton.clearColorFilter()
    }

    /** The session's events for this screen; holds the screen weakly. */
    private class EventListener(activity: PlayingActivity) : CastEventListener {
        /**
         * The session holds this listener, and the weak reference keeps that from holding a
         * finished screen; every callback does nothing once the screen is gone.
         */
        private val ref = WeakReference(activity)

        override fun onPlayStateChanged(newState: MediaControl.PlayState?) {
            // Moves to the main thread before touching any views.
            ActivityUtils.runOnMainThread {
                ref.get()?.let {
                    // A state the session rejects as invalid closes the screen; otherwise only the
                    // play and pause icon changes.
                    if (!it.mediaHelper.session.isValidStatus(newState)) FinishActivityHandler(it)()
                    else it.setPaused(newState == MediaControl.PlayState.Paused)
                }
            }
        }

        override fun onPositionChanged(newPosition: Long) {
            // newPosition is not read. The coroutine redraws from values the session reports, and
            // each event launches its own coroutine.
            ref.get()?.let { CoroutineScope(Dispatchers.Main).launch { updateDurationAndPosition(it) } }
        }

        /**
         * Treated as a position change; the 0 only fills in the argument, which onPositionChanged
         * ignores.
         */
        override fun onDurationChanged(duration: Long?) = onPositionChanged(0)
        override fun onMediaInfoChanged(mediaInfo: MediaInfo?) = ActivityUtils.runOnMainThread { ref.get()?.updateMedia() }
        /**
         * Losing the device closes the screen on the main thread.
         */
        override fun onDisconnected(device: ConnectableDevice?) = ActivityUtils.runOnMainThread { ref.get()?.let { FinishActivityAction(it)() } }
        /**
         * The events from here down leave this screen unchanged.
         */
        override fun onFailedToGoFullScreen(device: ConnectableDevice?) {}
        override fun onConnectionFailed(connectableDevice: ConnectableDevice?, error: ServiceError?) {}
        override fun onSubtitleLoadFailed(device: ConnectableDevice?) {}
        override fun onFailedToAutoPlay(device: ConnectableDevice?) {}
        override fun onVolumeChanged() {}
        override fun onPairingRequired(connectableDevice: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
        override fun onPlayFailure(mediaInfo: MediaInfo?, position: Long, duration: Long, state: Int, origin: Any?, player: MediaPlayer?, error: Int) {}
        override fun onMediaFailure(mediaInfo: MediaInfo?, position: Long, duration: Long, state: Int, origin: Any?, player: MediaPlayer?, error: Int) {}
        override fun onUserStoppedPlayback() {}
        override fun onSeekCompleted() {}
        override fun onConnected(device: ConnectableDevice?, connectCallback: CastSessionManager.ConnectCallback?) {}
        override fun onPlaySuccess(info: MediaInfo?) {}
    }
}
