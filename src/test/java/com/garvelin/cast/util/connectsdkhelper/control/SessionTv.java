/*
 * A test device service that reports itself connected as soon as connect() is called and answers
 * every playMedia call with a 415 error naming the media's MIME type. Tests use it to drive a
 * session against a TV that refuses what it is sent. The connected flag that connect() sets is
 * what both isReady and isConnected return.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceConfig;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.MediaInfo;
import unnamed.MediaPlayer;
import unnamed.ResponseHelper;
import unnamed.ServiceDescription;
import unnamed.ServiceError;

/** A TV whose player refuses every media, as a TV does with a format it cannot play. */
public class SessionTv extends DeviceService implements MediaPlayer {
    /**
     * Starts false, so the service reads as neither ready nor connected until connect() runs.
     */
    private boolean connected;

    public SessionTv(ServiceDescription sd, ServiceConfig config) {
        super(sd, config);
        // Registers every capability listed in MediaPlayer.CAPABILITIES, copied into a new
        // ArrayList.
        updateCapabilities(new ArrayList<>(Arrays.asList(MediaPlayer.CAPABILITIES)));
    }

    @Override public String getServiceName() { return "SessionTv"; }
    @Override public int getPriority() { return 0; }
    @Override public boolean isConnectable() { return true; }
    @Override public boolean isReady() { return connected; }
    @Override public boolean isConnected() { return connected; }

    @Override public void connect() {
        connected = true;
        reportConnected(true);
    }

    @Override public void playMedia(MediaInfo media, boolean loop, MediaLoadListener listener) {
        // The media's MIME type is read before the error is built, so a null media throws a
        // NullPointerException and the listener gets nothing.
        ResponseHelper.error(listener, new ServiceError(415, "Unsupported media " + media.getMimeType()));
    }
}
