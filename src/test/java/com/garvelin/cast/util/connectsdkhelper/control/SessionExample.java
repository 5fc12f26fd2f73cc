/*
 * Runs one whole cast against a receiver client that polls the app server's web-receiver path: the
 * cached session is dropped, the first screen's picker chooses the web receiver, and only then
 * does the client start polling. Each step waits through SessionTest.await, because commands reach
 * the client in the background. The printed lines show what the TV got and what the session
 * reports.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReceiverClient;
import unnamed.HttpServerHelperTestKt;
import unnamed.MediaControl;
import unnamed.MediaInfo;

/**
 * A stand-in TV page polls the app's server as the web receiver: picked from the first screen, a
 * video is played on it and driven, then it is disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {
    @Test
    public void castAVideo() throws Exception {
        ReceiverClient tv = new ReceiverClient(HttpServerHelperTestKt.appServer() + "/web-receiver-io/", "den-tv");
        SessionTest.resetSession();
        CastSessionManager session = CastSessionManager.getInstance(null);
        SessionTest.pick("WebReceiverService");
        // The client starts only after the pick, and the connection is then awaited rather than
        // assumed.
        tv.start();
        SessionTest.await(session::isConnected);
        System.out.println("Connected to " + session.getConnectedDeviceName());

        // Playback starts at 5000 ms of a 60000 ms clip. A nonzero last argument comes back as the
        // seventh onPlayFailure argument, as unsupportedFormatsAndAPlayFailure shows with 3.
        session.playVideoStopping(new MediaInfo("http://127.0.0.1/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null, null), 5000, 60000, 0);
        SessionTest.await(() -> tv.commands.toString().contains("loadMedia"));
        session.getMediaControls().pause();
        SessionTest.await(() -> session.getLastPlayStatus() == MediaControl.PlayState.Paused);
        session.seekTo(20000, null);
        session.setVolumePercent(40, null);
        SessionTest.await(() -> tv.commands.toString().contains("volumeSet"));
        tv.commands.forEach(command -> System.out.println("The TV got: " + command));
        System.out.println("State: " + session.getLastPlayStatus() + ", volume " + session.getVolumeLevel());

        session.disconnectDevice();
        System.out.println("Connected after disconnect: " + session.isConnected());
        tv.stop();
        // Discovery is stopped and the singleton cleared so nothing from this run carries into the
        // next test.
        session.getDiscoveryManager().stop();
        SessionTest.resetSession();
    }
}
