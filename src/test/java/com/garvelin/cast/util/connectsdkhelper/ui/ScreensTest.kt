package com.garvelin.cast.util.connectsdkhelper.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.air.caster.R
import com.connectsdk.service.RokuService
import com.connectsdk.service.config.ServiceConfig
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager
import com.garvelin.cast.util.connectsdkhelper.control.MediaControlHelper
import com.garvelin.cast.util.connectsdkhelper.control.SessionTest
import com.garvelin.cast.util.connectsdkhelper.googlecastconnectsdk.CastStateReset
import com.garvelin.cast.webvideo.SplashActivity
import com.garvelin.cast.webvideo.WebVideoCasterApplication
import com.garvelin.cast.webvideo.local.ExplorerActivity
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import standin.ReceiverClient
import standin.RokuDevice
import unnamed.ConnectableDevice
import unnamed.DozeSettings
import unnamed.MediaInfo
import unnamed.ServerInfo
import unnamed.ExplorerListAdapter
import unnamed.MediaControl
import unnamed.ServiceDescription
import unnamed.ServiceError
import unnamed.appServer

/** The player screens from the app's session playing on the web receiver stand-in (a TV page on loopback). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var tv: ReceiverClient
    /**
     * Assigned in pickTv only after resetSession has nulled the static instance, so the manager
     * obtained is not one left by an earlier test.
     */
    private lateinit var session: CastSessionManager
    private lateinit var splash: SplashActivity
    /**
     * A getter: each read asks RuntimeEnvironment for the current application instead of keeping
     * one.
     */
    private val app get() = RuntimeEnvironment.getApplication() as WebVideoCasterApplication
    /**
     * Recomputed on every read, so an await condition sees commands that arrived since its last
     * check; order and repeats are kept.
     */
    private val received get() = tv.commands.map { it.optString("cmd") }

    @Before
    fun pickTv() {
        tv = ReceiverClient(appServer() + "/web-receiver-io/", "den-tv")
        // Must come before getInstance below; otherwise the INSTANCE field could still hold a
        // manager from an earlier test's application.
        resetSession()
        session = CastSessionManager.getInstance(RuntimeEnvironment.getApplication() as WebVideoCasterApplication)
        // MediaControlHelper keeps the session it met first (the app has one per process): here, this test's
        MediaControlHelper::class.java.getDeclaredField("mediaHelper\$delegate").run { isAccessible = true; get(null) }
            .let { lazy -> lazy.javaClass.getDeclaredField("_value").run { isAccessible = true; set(lazy, session) } }
        // The returned SplashActivity is the screen that opened() and the Roku test later start
        // player screens from.
        splash = SessionTest.pick("WebReceiverService")
        tv.start()
        // Fails the setup, printing the commands received so far, if the session does not connect
        // within await's limit.
        await { session.isConnected }
    }

    @After
    fun stopTv() {
        tv.stop()
        session.discoveryManager.stop()
        // Set at the end of the test rather than the start, because work this test leaves behind
        // may still use its session until the next application starts.
        CastStateReset.forgetSession = true
    }

    /**
     * Reflection gets past the field's private access; null is written into the static field.
     */
    private fun resetSession() =
        CastSessionManager::class.java.getDeclaredField("INSTANCE").run { isAccessible = true; set(null, null) }

    private fun await(condition: () -> Boolean) {
        for (i in 0 until 100) {
            if (condition()) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue(received.toString(), condition())
    }

    /** Plays the media on the TV, then opens the screen the session opens for it. */
    private fun <T : Activity> play(type: MediaInfo.MediaType, url: String, screen: Class<T>): T =
        play(MediaInfo(url, if (type == MediaInfo.MediaType.IMAGE) "image/jpeg" else "video/mp4", type, "Clip", null, null, null, null), screen)

    /**
     * Any media type other than IMAGE reaches here with video/mp4 as its MIME type, set by the
     * overload above.
     */
    private fun <T : Activity> play(media: MediaInfo, screen: Class<T>): T {
        session.playVideoStopping(media, 0, 60000, 0)
        return opened(screen)
    }

    /** Opens the screen the session opens for the media that plays on the TV. */
    private fun <T : Activity> opened(screen: Class<T>): T {
        // All three conditions are needed: the TV got loadMedia, the session holds the media and
        // it reports playing. Only then is the screen requested.
        await { received.contains("loadMedia") && session.mediaInfo2 != null && session.isPlaying }
        session.openPlayerScreen(splash, null, false)
        // Robolectric records the started intent instead of launching it. If nothing was started,
        // this is null and the next line throws.
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any click.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Clicks, then lets the click's coroutine run. */
    private fun click(activity: Activity, id: Int) {
        // The !! fails at once if the screen lacks the view; idle then runs what the click posted
        // to the main looper.
        activity.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The mini controller's info button pulse (the battery warning's, on while a TV is connected). */
    private fun pulse(mini: MiniController) =
        MiniController::class.java.getDeclaredField("tintAnimator").run { isAccessible = true; get(mini) } as android.animation.ValueAnimator?

    @Test
    fun aVideoOpensThePlayerScreenWhoseButtonsReachTheTv() {
        // Passes VIDEO, so play() builds the media with the video/mp4 type.
        val player = play(MediaInfo.MediaType.VIDEO, "http://127.0.0.1/clip.mp4", PlayingActivity::class.java)
        assertEquals("Clip", player.binding.title.text.toString())
        // the state backoff asks for the position once a second; the TV answers 0 of 600000
        await { player.binding.durationText.text.toString() == "10:00" }
        // A tap switches the text to remaining time, shown with a minus: position 0 of 600000 ms
        // gives -10:00.
        click(player, R.id.duration_text)
        await { player.binding.durationText.text.toString() == "-10:00" }

        // Each click is followed by a wait for its own command, so a failure points at the button
        // that sent nothing.
        click(player, R.id.play_pause_button)
        await { received.contains("pause") }
        click(player, R.id.jump_forward_button)
        await { received.contains("positionSet") }

        click(player, R.id.volume_button)
        val volume = (ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<SeekBar>(android.R.id.progress)
        // Calls the change listener directly with fromUser true, as a user's drag would, with 40
        // as the progress.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 40, true)
        await { received.contains("volumeSet") }

        click(player, R.id.speed_button)
        val speeds = ShadowPopupMenu.getLatestPopupMenu()
        // Index 4 is the fifth entry of the speed menu.
        shadowOf(speeds).onMenuItemClickListener.onMenuItemClick(speeds.menu.getItem(4))
        await { received.contains("speedSet") }

        click(player, R.id.subtitle_button)
        val subtitles = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The subtitle address is typed into the dialog's text field; the positive button then
        // sends it.
        subtitles.findViewById<EditText>(android.R.id.edit)!!.setText("http://127.0.0.1/subtitle/en.vtt")
        subtitles.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { received.contains("subtitlesSet") }

        click(player, R.id.info_button)
        assertEquals(player.getString(R.string.playing_info_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        click(player, R.id.stop_button)
        // Stop must both reach the TV and finish the screen.
        await { received.contains("stop") && player.isFinishing }
    }

    /** On a Roku Legacy (no position capability) the screen's position requests get a null error: nothing breaks, later ones still answer. */
    @Test
    fun thePlayerScreenOnATvWithoutPositionKeepsAskingForIt() {
        // Catches errors that RxJava would otherwise pass to its default handler, so an
        // undeliverable error from the failing position requests turns into a failed assertion at
        // the end.
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val roku = RokuDevice(LinkedHashMap()).apply { start() }
        try {
            val sd = ServiceDescription("Roku Legacy", "roku-1", "127.0.0.1").apply { port = roku.httpPort() }
            // The web receiver is dropped first, so the Roku becomes the session's only device.
            session.disconnectDevice()
            val device = ConnectableDevice(sd).apply { addService(RokuService(sd, ServiceConfig("roku-1"))) }
            // connectDevice is private, so it is called by reflection, with no callback and true
            // for its boolean parameter.
            CastSessionManager::class.java.getDeclaredMethod("connectDevice", ConnectableDevice::class.java, CastSessionManager.ConnectCallback::class.java,
                Boolean::class.javaPrimitiveType).run { isAccessible = true; invoke(session, device, null, true) }
            await { session.isRokuLegacyConnected }
            session.playVideoStopping(MediaInfo("http://127.0.0.1/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null), 0, 60000, 0)
            await { session.mediaInfo2 != null && session.isPlaying }
            session.openPlayerScreen(splash, null, false)
            Robolectric.buildActivity(PlayingActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
            val shown = System.currentTimeMillis()
            // At least 2 s of real time must pass while the looper runs, so the screen's repeating
            // position requests run and fail more than once before the check below.
            await { System.currentTimeMillis() - shown >= 2000 }
            var answered = false
            // Either outcome counts as an answer: the test only needs a later request to come back
            // at all.
            session.requestPosition(object : MediaControl.PositionListener {
                override fun onSuccess(position: Long?) { answered = true }
                override fun onError(error: ServiceError?) { answered = true }
            })
            await { answered }
            // An empty list means no Rx error escaped while the requests failed.
            assertEquals(listOf<Throwable>(), errors)
        } finally {
            RxJavaPlugins.setErrorHandler(null)
            roku.stop()
        }
    }

    /** The skip dialog keeps its number within the duration (an out-of-range entry is put back). */
    @Test
    fun skipGoesToTheTimeWithinTheDuration() {
        val player = play(MediaInfo.MediaType.VIDEO, "http://127.0.0.1/clip.mp4", PlayingActivity::class.java)
        await { player.binding.durationText.text.toString() == "10:00" }
        click(player, R.id.skip_button)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val input = dialog.findViewById<EditText>(android.R.id.edit)!!
        // it starts at the position (0), which a paste over the duration goes back to
        input.setText("700")
        // 700 s is past the 600 s duration, so the field falls back to its starting 0.
        assertEquals("0", input.text.toString())
        input.setText("90")
        input.setText("9000")
        // 90 fits and is kept; 9000 is then put back to 90, the last value in range.
        assertEquals("90", input.text.toString())
        dialog.positiveButton.performClick()
        // The 90 s entry reaches the TV in milliseconds: 90 × 1000 = 90000.
        await { tv.commands.any { it.optString("cmd") == "positionSet" && it.optLong("position") == 90000L } }
        // a field that holds no number takes a letter back out once (not back and forth for ever)
        val empty = EditText(player).apply { addTextChangedListener(NumericRangeTextWatcher(this, 600)) }
        // A fresh field limited to 600 checks the non-numeric case apart from the dialog.
        empty.setText("x")
        assertEquals("", empty.text.toString())
    }

    @Test
    fun anImageOpensTheImageRemote() {
        // two pictures of a folder in Files, the first tapped
        val photos = listOf("Clip.jpg", "two.jpg").map { java.io.File(splash.cacheDir, it) }
        // Each file gets a 4×2 ARGB_8888 bitmap compressed to JPEG at quality 90, so both are real
        // pictures.
        photos.forEach { photo -> photo.outputStream().use { android.graphics.Bitmap.createBitmap(4, 2, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) } }
        // Both photos are passed, with the first as the tapped one, then played through the
        // application.
        app.playVideo(ExplorerListAdapter.buildWebVideo(photos, photos[0], null))
        val remote = opened(ImageController::class.java)
        assertEquals("Clip", remote.findViewById<TextView>(R.id.media_title)!!.text.toString())
        click(remote, R.id.e5)
        await { received.contains("zoom") }
        click(remote, R.id.G1)
        // Both the session's media URL and a loadMedia naming two.jpg must match, so stale state
        // on one side alone does not pass.
        await { session.mediaInfo2!!.url.endsWith("two.jpg") && tv.commands.any { it.optString("cmd") == "loadMedia" && it.toString().contains("two.jpg") } }
        // The load count is taken before the next click, so the following wait needs a new load,
        // not the earlier one of Clip.jpg.
        val loads = received.count { it == "loadMedia" }
        click(remote, R.id.h2)
        await { session.mediaInfo2!!.url.endsWith("Clip.jpg") && received.count { it == "loadMedia" } > loads }
        // the receiver cannot turn pictures, so the phone sends it the turned one
        click(remote, R.id.C2)
        await { tv.commands.any { it.optString("cmd") == "loadMedia" && it.toString().contains("rotated-") } }

        click(remote, R.id.T2)
        val group = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.U2)!!
        group.findViewWithTag<RadioButton>("10")!!.performClick()
        val prefs = PreferenceManager.getDefaultSharedPreferences(remote)
        // The read defaults (5 and false) differ from the expected values, so a missing key fails
        // the check instead of passing.
        assertEquals(10, prefs.getInt(ImageController.slideTimeoutKey, 5))
        assertTrue(prefs.getBoolean(ImageController.slideEnabledKey, false))
        group.findViewWithTag<RadioButton>("-1")!!.performClick()
        // The default here is true, so only a written false passes.
        assertFalse(prefs.getBoolean(ImageController.slideEnabledKey, true))

        click(remote, R.id.x2)
        buyShowsTheStoresError(remote)
    }

    @Test
    fun theMiniControllerShowsTheMediaAndItsButtonsWork() {
        val mini = splash.findViewById<MiniController>(R.id.mini_controller)!!
        // the doze warning was answered before, so the battery warning shows no tap target
        DozeSettings.setDozeWarningIgnored(splash, true)
        session.playVideoStopping(MediaInfo("http://127.0.0.1/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip",
            null, null, null, null), 0, 60000, 0)
        await { mini.visibility == View.VISIBLE && mini.findViewById<TextView>(R.id.z1)!!.text.toString() == "Clip" && session.isPlaying }
        // a refresh (each status brings one) keeps the one pulse going
        val info = mini.findViewById<View>(R.id.w1)!!
        // The pulse animator is created only after the info view is shown, so both are awaited.
        await { info.visibility == View.VISIBLE && pulse(mini) != null }
        val first = pulse(mini)!!
        info.visibility = View.GONE
        mini.refresh()
        await { info.visibility == View.VISIBLE }
        // Passes if the refresh kept the same animator or stopped the first, so two pulses never
        // run at once.
        assertTrue(pulse(mini) === first || !first.isRunning)
        // hiding the bar (as the session does) stops the pulse, also with no tap target shown
        mini.visibility = View.GONE
        // Hiding the bar must clear the animator field itself, not just pause it.
        assertEquals(null, pulse(mini))
        mini.visibility = View.VISIBLE
        mini.findViewById<View>(R.id.A1)!!.performClick()
        await { received.contains("pause") }
        mini.findViewById<View>(R.id.x1)!!.performClick()
        // The started intent must name PlayingActivity; nothing is launched by Robolectric.
        assertEquals(PlayingActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        mini.findViewById<View>(R.id.y1)!!.performClick()
        // Stop must both reach the TV and hide the bar.
        await { received.contains("stop") && mini.visibility == View.GONE }
    }

    /** The promo pager on the player screen: one page hides the indicator, two show it. */
    @Test
    fun thePlayerScreensPromoPager() {
        // commit() writes synchronously, so the value is stored before the screen below reads its
        // banner setting.
        RuntimeEnvironment.getApplication().getSharedPreferences(unnamed.RemoteConfig.PREFERENCES, 0).edit()
            .putString("playback_control_banner_android", "true").commit()
        val player = play(MediaInfo.MediaType.VIDEO, "http://127.0.0.1/clip.mp4", PlayingActivity::class.java)
        val pager = player.binding.bannerPager
        // One page at start, so the indicator below must be hidden.
        assertEquals(1, pager.adapter!!.count)
        assertEquals(View.GONE, player.binding.bannerIndicator.visibility)
        assertEquals(player.getString(R.string.banner_remove_ads), pager.findViewById<TextView>(R.id.Z)!!.text.toString())
        val adapter = pager.adapter as BannerPagerAdapter
        val channel = Banner(2, R.string.banner_get, R.string.banner_more, R.string.banner_roku_channel, R.drawable.l, null)
        adapter.addBanner(channel)
        // Adding a second page makes the indicator visible.
        assertEquals(View.VISIBLE, player.binding.bannerIndicator.visibility)
        pager.findViewById<View>(R.id.U)!!.performClick()
        assertEquals(player.getString(R.string.remove_ads), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        buyShowsTheStoresError(player)
        // no banner empties the pager, also one of a single page
        adapter.setBanner(channel, player)
        adapter.setBanner(null, player)
        // A banner followed by null leaves a count of 0.
        assertEquals(0, adapter.count)
    }

    /** Buy in the remove-ads dialog: the billing stand-in answers unpaid, so the screen shows the store's error. */
    private fun buyShowsTheStoresError(screen: Activity) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the billing answer run on the main looper before the newest alert's title is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(screen.getString(R.string.U0), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    /** A file tapped in Files plays on the TV; the player screen's next plays the folder's next media file, whose row then shows its saved progress. */
    @Test
    fun aFileTappedInFilesPlaysOnTheTvAndItsProgressIsSaved() {
        val dir = java.io.File(splash.cacheDir, "films").apply { mkdirs() }
        // Three files of 10 bytes each; the destructuring skips b.txt, so next is c.mkv, and the
        // next button has to pass over the text file.
        val (first, _, next) = listOf("a.mp4", "b.txt", "c.mkv").map { java.io.File(dir, it).apply { writeBytes(ByteArray(10)) } }
        // Builds a fresh ExplorerActivity for the folder on each call and takes the RecyclerView
        // as the content's first child; idle lets its rows load.
        fun files() = (Robolectric.buildActivity(ExplorerActivity::class.java, Intent().putExtra(ExplorerActivity.EXTRA_FOLDER, dir.path))
            .setup().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView).also { shadowOf(Looper.getMainLooper()).idle() }
        // Searches only the child views laid out; first throws if no row shows that title.
        fun RecyclerView.row(name: String) = (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.videoTitle)!!.text == name }
        // A load matches only when its url is the local server's url, then "file", then the
        // absolute path.
        fun loaded(file: java.io.File) = tv.commands.any { it.optString("cmd") == "loadMedia" && it.optString("url") == ServerInfo.localUrl() + "file" + file.absolutePath }

        files().row("a.mp4").performClick()
        await { loaded(first) }
        val player = opened(PlayingActivity::class.java)
        click(player, R.id.next_button)
        await { loaded(next) && session.isPlaying }
        // Seeks to 60000 ms, one minute, which the saved position must then reach.
        session.seekTo(60000, null)
        // the player screen asks for the position once a second; each answer is saved
        await { kotlinx.coroutines.runBlocking { WebVideoCasterApplication.appDao().getPlayedMediaByVideoAddressAsync(next.absolutePath) }?.let { it.position >= 60000 && it.duration == 600000L } == true }
        val list = files()
        // 60000 of 600000 ms is formatted as 1:00 / 10:00.
        await { list.row("c.mkv").findViewById<TextView>(R.id.recentProgress)!!.text.toString() == "1:00 / 10:00" }
    }
}
