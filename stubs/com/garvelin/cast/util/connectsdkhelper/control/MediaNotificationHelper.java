/*
 * Stand-in for the app's casting notification (control/MediaNotificationHelper.java, issue
 * [notification]'s; delete this when that file joins the build): the members the session calls,
 * showing nothing.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import unnamed.MediaControl;
import unnamed.MediaInfo;

public class MediaNotificationHelper {
    public static void postVolume(float volume) { }

    public static void onDurationUpdate(MediaInfo info, long position, MediaControl.PlayState state, boolean bigChange) { }

    public static void updateForStatus(MediaControl.PlayState state) { }

    public static void clear() { }

    public static void updatePosition(Long position) { }
}
