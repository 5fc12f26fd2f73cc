package com.connectsdk.service

import com.connectsdk.service.config.ServiceConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ReceiverClient
import standin.RokuDevice
import unnamed.DialLaunchParams
import unnamed.DialService
import unnamed.MediaInfo
import unnamed.MediaPlayer
import unnamed.ResponseListener
import unnamed.ServiceDescription
import unnamed.appServer

/** Drives the stand-in Roku over ECP and a stand-in web receiver through the app's local server. */
@RunWith(RobolectricTestRunner::class)
class RokuExample {
    @Test
    fun run() {
        val server = appServer()
        val roku = RokuDevice(linkedMapOf("12" to "Netflix", "837" to "YouTube"))
        // The device is started inside apply before httpPort is read, so the description gets the
        // port it is listening on.
        val sd = ServiceDescription("Roku Legacy", "roku-1", "127.0.0.1").apply { roku.start(); port = roku.httpPort() }
        val service = RokuService(sd, ServiceConfig("roku-1"))
        @Suppress("UNCHECKED_CAST")
        val apps = answer<List<DialLaunchParams>> { service.fetchApps(object : DialService.AppListListener, ResponseListener<List<DialLaunchParams>> by it {}) } as List<DialLaunchParams>
        println("Roku apps: " + apps.map { it.name })
        answer<Any?> { service.sendHomeKey(it) }
        val media = MediaInfo("http://127.0.0.1:9/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null)
        answer<MediaPlayer.LaunchSession> { service.playMedia(media, false, object : MediaPlayer.MediaLoadListener, ResponseListener<MediaPlayer.LaunchSession> by it {}) }
        answer<Any> { service.stopMedia(it) }
        roku.requests.forEach { println("Roku got: $it") }
        roku.stop()

        val receiver = WebReceiverService(ServiceDescription("WebReceiverService", "web-1", "127.0.0.1"), ServiceConfig("web-1"))
        receiver.connect()
        val tv = ReceiverClient("$server/web-receiver-io/", "example-tv")
        tv.start()
        // Waits up to 10 s for the client to join; the ready flag is printed even if it never
        // came.
        idleUntil { receiver.isReady }
        println("Receiver connected: ${receiver.isReady}")
        answer<MediaPlayer.LaunchSession> { receiver.displayMedia(media, false, object : MediaPlayer.MediaLoadListener, ResponseListener<MediaPlayer.LaunchSession> by it {}) }
        tv.commands.forEach { println("Receiver got: $it") }
        tv.stop()
    }
}
