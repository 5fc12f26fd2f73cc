/*
 * Records playback progress in the played-media store. On each position report from the cast
 * session, it takes the playing PlaylistMedia, the URL of its first other source and the session's
 * last duration, then writes a PlayedMedia row on the application's executor. Reports for any
 * other media, or for media with no first source, are ignored, and every other session event does
 * nothing.
 */
package com.garvelin.cast.webvideo

import com.connectsdk.service.DeviceService
import com.garvelin.cast.util.connectsdkhelper.control.CastEventListener
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager
import unnamed.ConnectableDevice
import unnamed.MediaControl
import unnamed.MediaInfo
import unnamed.MediaPlayer
import unnamed.PlayedMedia
import unnamed.PlaylistMedia
import unnamed.ServiceError

/**
 * Saves the position and duration the session reports while a video that the app's playVideo
 * handed on plays, under the address the local lists look it up by (its source's: a file's path).
 */
class PlayedMediaSaver(private val app: WebVideoCasterApplication) : CastEventListener {
    override fun onPositionChanged(newPosition: Long) {
        val session = CastSessionManager.getInstance(app)
        val media = session.mediaInfo2 as? PlaylistMedia ?: return
        // The first other source's URL is the key that rows are looked up and stored under.
        val address = media.video.getOtherSource(0)?.url ?: return
        // The media and the duration are read on the reporting thread before the hand-off, so the
        // row holds values from the moment of the report.
        val duration = session.lastDuration
        app.executor.execute {
            val dao = WebVideoCasterApplication.appDao()
            // Passes the id of the row already stored for this address, or 0 when there is none;
            // the last value is the time of the write.
            dao.insertPlayedMedia(PlayedMedia(dao.getPlayedMediaByVideoAddress(address)?.id ?: 0, address, media.title,
                null, media.video.pageUrl, newPosition, duration, System.currentTimeMillis()))
        }
    }

    override fun onFailedToGoFullScreen(device: ConnectableDevice) {}
    override fun onConnectionFailed(connectableDevice: ConnectableDevice, error: ServiceError) {}
    override fun onSubtitleLoadFailed(device: ConnectableDevice) {}
    override fun onFailedToAutoPlay(device: ConnectableDevice) {}
    override fun onVolumeChanged() {}
    override fun onPairingRequired(connectableDevice: ConnectableDevice, service: DeviceService, pairingType: DeviceService.PairingType) {}
    override fun onPlayFailure(mediaInfo: MediaInfo, position: Long, duration: Long, state: Int, origin: Any?, player: MediaPlayer?, error: Int) {}
    override fun onDisconnected(device: ConnectableDevice) {}
    override fun onPlayStateChanged(newState: MediaControl.PlayState) {}
    override fun onDurationChanged(duration: Long?) {}
    override fun onMediaFailure(mediaInfo: MediaInfo, position: Long, duration: Long, state: Int, origin: Any?, player: MediaPlayer?, error: Int) {}
    override fun onUserStoppedPlayback() {}
    override fun onMediaInfoChanged(mediaInfo: MediaInfo?) {}
    override fun onSeekCompleted() {}
    override fun onConnected(device: ConnectableDevice, connectCallback: CastSessionManager.ConnectCallback) {}
    override fun onPlaySuccess(info: MediaInfo) {}
}
