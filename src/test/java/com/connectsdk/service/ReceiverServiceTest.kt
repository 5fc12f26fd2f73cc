/*
 * Follows the web receiver service through a whole session with a receiver client that polls the
 * app server's web-receiver-io endpoint as tv-1. The service becomes ready once that receiver
 * polls, and it refuses a second receiver. It sends media as a loadMedia command carrying the
 * media's headers, and it answers seek, position, duration and volume through the receiver. The
 * test waits on conditions and callbacks rather than fixed sleeps. After the client stops, the
 * service must stop being ready within 45 seconds.
 */
package com.connectsdk.service

import com.connectsdk.service.config.ServiceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ReceiverClient
import unnamed.MediaControl
import unnamed.MediaInfo
import unnamed.MediaPlayer
import unnamed.ResponseListener
import unnamed.ServiceDescription
import unnamed.appServer

@RunWith(RobolectricTestRunner::class)
class ReceiverServiceTest {
    @Test
    fun theReceiverPollsPlaysReportsAndIsDroppedAfterAMissedPoll() {
        val io = appServer() + "/web-receiver-io/"
        val service = WebReceiverService(ServiceDescription("WebReceiverService", "web-1", "127.0.0.1"), ServiceConfig("web-1"))
        service.connect()
        val tv = ReceiverClient(io, "tv-1")
        tv.start()
        // Ready needs a polling receiver; this receiver is expected to report no rotation support
        // but subtitle line support.
        idleUntil { service.isReady && !service.isRotateSupported() }
        assertTrue(service.isSubtitleLineSupported())
        assertNull(ReceiverClient(io, "tv-2").post("longPoll", ""))  // another receiver is refused (409)
        val states = mutableListOf<MediaControl.PlayState>()
        service.subscribePlayState(object : MediaControl.PlayStateListener {
            override fun onSuccess(state: MediaControl.PlayState) { states.add(state) }
            override fun onError(error: unnamed.ServiceError?) {}
        })
        val media = MediaInfo("http://127.0.0.1:9/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null)
        media.headers["Referer"] = "http://127.0.0.1:9/page"
        // The object expression delegates ResponseListener to the callback that answer supplies,
        // so the MediaLoadListener's result arrives there; each typed listener below is adapted
        // the same way.
        val played = answer<MediaPlayer.LaunchSession> { service.displayMedia(media, false, object : MediaPlayer.MediaLoadListener, ResponseListener<MediaPlayer.LaunchSession> by it {}) }
        assertTrue(played is MediaPlayer.LaunchSession)
        // The client keeps every command it pulled. The first loadMedia must carry the media URL
        // and the Referer header set above.
        val load = tv.commands.first { it.getString("cmd") == "loadMedia" }
        assertEquals("http://127.0.0.1:9/clip.mp4", load.getString("url"))
        assertEquals("http://127.0.0.1:9/page", load.getJSONObject("headers").getString("Referer"))
        idleUntil { states.isNotEmpty() }
        // Exactly one state, Playing, must have reached the subscription, with nothing earlier.
        assertEquals(listOf(MediaControl.PlayState.Playing), states)
        answer<Any?> { service.seek(42000, it) }
        // The position read right after the seek must be the 42000 just set.
        assertEquals(42000L, answer<Long> { service.getPosition(object : MediaControl.PositionListener, ResponseListener<Long> by it {}) })
        // 600000 and 0.5 are the duration and volume this receiver answers with.
        assertEquals(600000L, answer<Long> { service.getDuration(object : MediaControl.DurationListener, ResponseListener<Long> by it {}) })
        assertEquals(0.5f, answer<Float> { service.getVolume(object : unnamed.VolumeControl.VolumeListener, ResponseListener<Float> by it {}) })
        // the TV goes away: the poll under way, the last one, asks its position, which it still
        // reports; then 15 s without a poll, then 20 s without an answer to the state check
        tv.stop()
        answer<Long> { service.getPosition(object : MediaControl.PositionListener, ResponseListener<Long> by it {}) }
        // idleUntil is called again until the service drops or 45 s pass, which covers the 15 s
        // and 20 s waits described above.
        val end = System.currentTimeMillis() + 45000
        while (service.isReady && System.currentTimeMillis() < end) idleUntil { !service.isReady }
        assertFalse(service.isReady)
    }
}
