package com.connectsdk.service

import android.os.Looper
import com.connectsdk.service.config.ServiceConfig
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.RokuDevice
import org.json.JSONObject
import unnamed.DialLaunchParams
import unnamed.DialLaunchResult
import unnamed.DialService
import unnamed.MediaPlayer
import unnamed.MediaControl
import unnamed.MediaInfo
import unnamed.RemoteConfig
import unnamed.ResponseListener
import unnamed.ServiceDescription
import unnamed.ServiceError
import unnamed.appServer

/** Runs the main looper (where the services' commands and answers go) until the condition holds (10 s at most). */
fun idleUntil(condition: () -> Boolean) {
    // The deadline is 10 s from now; if the condition never holds the loop just ends without
    // failing, leaving the caller's assertion to catch it.
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) {
        // Runs everything queued on the main looper; the short sleep gives other threads time to
        // post more work before the condition is checked again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Calls the block with a listener and runs the main looper until it answers; the result or the error. */
fun <T> answer(block: (ResponseListener<T>) -> Unit): Any? {
    // Unit rather than null marks "no answer yet", since a success may carry null, as an empty
    // active app does.
    var result: Any? = Unit
    block(object : ResponseListener<T> {
        override fun onSuccess(o: T) { result = o }
        override fun onError(e: ServiceError) { result = e }
    })
    // Without an answer within 10 s, Unit is returned.
    idleUntil { result != Unit }
    return result
}

@RunWith(RobolectricTestRunner::class)
class RokuServiceTest {
    /**
     * A linked map keeps the channels in the order that the apps assertion expects; "dev" is the
     * id the channel test stores as its channel.
     */
    private val roku = RokuDevice(linkedMapOf("12" to "Netflix", "837" to "YouTube", "dev" to "Caster"))
    private lateinit var sd: ServiceDescription

    @Before
    fun start() {
        sd = ServiceDescription("Roku Legacy", "roku-1", "127.0.0.1")
        roku.start()
        // The port is read only after start, once the device listens.
        sd.port = roku.httpPort()
    }

    @After
    fun stop() = roku.stop()

    /**
     * Gives the id of the active app, which is null while no channel runs, as the first check
     * after setup expects.
     */
    private fun active(service: RokuServiceBase) =
        (answer<DialLaunchParams> { service.getActiveApp(object : DialService.ActiveAppListener, ResponseListener<DialLaunchParams> by it {}) } as DialLaunchParams).id

    private fun launch(service: RokuServiceBase, app: DialLaunchParams, params: Any?) =
        answer<DialLaunchResult> { service.launchApp(app, params, object : DialService.LaunchListener, ResponseListener<DialLaunchResult> by it {}) }

    @Test
    fun keysAppsAndLaunchOverEcp() {
        val service = RokuService(sd, ServiceConfig("roku-1"))
        answer<Any?> { service.sendHomeKey(it) }
        answer<Any?> { service.fastForward(it) }
        // sendText takes no listener, so it is not waited on; the recorded request shows the text
        // as Lit_a+b, with the space sent as a plus.
        service.sendText("a b")
        answer<Any?> { service.sendBackKey(it) }
        @Suppress("UNCHECKED_CAST")
        val apps = answer<List<DialLaunchParams>> { service.fetchApps(object : DialService.AppListListener, ResponseListener<List<DialLaunchParams>> by it {}) } as List<DialLaunchParams>
        assertEquals(listOf("Netflix", "YouTube", "Caster"), apps.map { it.name })
        assertEquals(null, active(service))
        assertEquals("YouTube", (launch(service, apps[1], JSONObject().put("contentId", "x y")) as DialLaunchResult).appName)
        assertEquals("837", active(service))
        // An id the device does not have comes back as a ServiceError with code 404 instead of a
        // launch result.
        assertEquals(404, (launch(service, DialLaunchParams().apply { id = "99" }, null) as ServiceError).code)
        // The list starts with one GET /query/apps before the Home key and has another from
        // fetchApps; the launch parameter is sent form-encoded, with "x y" written as x+y.
        assertEquals(listOf("GET /query/apps", "POST /keypress/Home", "POST /keypress/Fwd", "POST /keypress/Lit_a+b", "POST /keypress/Back",
            "GET /query/apps", "GET /query/active-app", "POST /launch/837?contentId=x+y", "GET /query/active-app", "POST /launch/99"), roku.requests)
    }

    @Test
    fun legacyCastPlaysThroughTheChannelInputAndStops() {
        val service = RokuService(sd, ServiceConfig("roku-1"))
        // isReady is checked right after connect without idling, so the legacy service is expected
        // to be ready at once.
        service.connect()
        assertTrue(service.isReady)
        val media = MediaInfo("http://127.0.0.1:9/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null)
        val played = answer<MediaPlayer.LaunchSession> { service.playMedia(media, false, object : MediaPlayer.MediaLoadListener, ResponseListener<MediaPlayer.LaunchSession> by it {}) }
        assertTrue(played is MediaPlayer.LaunchSession)
        answer<Any> { service.stopMedia(it) }
        // Playing goes through an input request with t=v, the URL-encoded media address on a local
        // m3u8 path, the name and format, and a=sta; stopping sends a=sto to the same input.
        val play = roku.requests.first { it.startsWith("POST /input/") }
        assertTrue(play, play.startsWith("POST /input/15985?t=v&u=http%3A%2F%2F127.0.0.1%3A") && play.contains("%2Fm3u8%2F")
            && play.contains("&videoName=Clip&videoFormat=mp4&h=") && play.endsWith("%3A56976&a=sta"))
        assertEquals("POST /input/15985?t=v&a=sto", roku.requests.last())
        // A disconnect with false turns the service from ready to not ready.
        service.onDisconnectInternal(false)
        assertFalse(service.isReady)
    }

    @Test
    fun theChannelLaunchesWithTheCallbackAndReportsToTheServer() {
        // Stores "dev" as roku_channel_id, the id that the channel service launches, as the
        // recorded launch request confirms.
        RuntimeEnvironment.getApplication().getSharedPreferences(RemoteConfig.PREFERENCES, 0).edit().putString("roku_channel_id", "dev").commit()
        val server = appServer()
        val channel = RokuChannelService(sd, ServiceConfig("roku-1"))
        channel.connect()
        idleUntil { channel.isReady }
        // The last request is the launch, and its callback points at the app server's
        // remote_playback path keyed by the service's UUID hash.
        val launch = roku.requests.last()
        assertTrue(launch, launch.startsWith("POST /launch/dev?") && launch.contains("callback=http%3A%2F%2F")
            && launch.contains("%2Fremote_playback%2F" + channel.serviceUUIDHash))
        // The test posts to that path as the channel would: playing at 5000 ms of 60000; the
        // service then answers Playing and a position of 5000.
        val report = URL("$server/remote_playback/${channel.serviceUUIDHash}").openConnection() as HttpURLConnection
        report.requestMethod = "POST"
        report.doOutput = true
        report.outputStream.use { it.write("{\"state\":\"playing\",\"position\":5000,\"duration\":60000}".toByteArray()) }
        assertEquals(200, report.responseCode)
        assertEquals(MediaControl.PlayState.Playing, answer<MediaControl.PlayState> { channel.getPlayState(object : MediaControl.PlayStateListener, ResponseListener<MediaControl.PlayState> by it {}) })
        assertEquals(5000L, answer<Long> { channel.getPosition(object : MediaControl.PositionListener, ResponseListener<Long> by it {}) })
        // a reconnect goes on over the channel or the home screen, not over another channel
        assertTrue(RokuChannelService.mayReconnectWith(DialLaunchParams().apply { id = "dev" }, true))
        assertTrue(RokuChannelService.mayReconnectWith(DialLaunchParams(), false))
        assertFalse(RokuChannelService.mayReconnectWith(DialLaunchParams().apply { id = "12" }, false))
    }
}
