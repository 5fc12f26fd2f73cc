/*
 * Stand-in for the device-control library's media player capability, with the members the app's
 * services override (the Roku and the receiver services); defaults report unsupported.
 */
package unnamed;

import com.connectsdk.service.DeviceService;

public interface MediaPlayer extends Capability {
    String[] CAPABILITIES = { "MediaPlayer.Display.Image", "MediaPlayer.Play.Video", "MediaPlayer.Play.Audio",
            "MediaPlayer.Close", "MediaPlayer.MetaData.Title", "MediaPlayer.MetaData.Thumbnail", "MediaPlayer.MetaData.MimeType",
            "MediaPlayer.MediaInfo.Get", "MediaPlayer.MediaInfo.Subscribe" };

    interface MediaInfoListener extends ResponseListener<MediaInfo> { }
    interface MediaLoadListener extends ResponseListener<LaunchSession> { }
    interface MessageReceivedListener extends ResponseListener<String> { }

    /** A started media: its launch and the control that drives it. */
    class LaunchSession {
        public final DialLaunchResult launchSession;
        public final MediaControl mediaControl;

        public LaunchSession(DialLaunchResult launchSession, DeviceService service) {
            this.launchSession = launchSession;
            this.mediaControl = service instanceof MediaControl ? (MediaControl) service : null;
        }
    }

    default Capability.Priority getMediaPlayerPriority() { return Capability.Priority.NORMAL; }
    default Capability.Priority getPriority2() { return getMediaPlayerPriority(); }
    default boolean isPlayMediaSupported() { return false; }
    default boolean isPlayable() { return isPlayMediaSupported(); }
    default void displayMedia(MediaInfo media, boolean loop, MediaLoadListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void playMedia(MediaInfo media, boolean loop, MediaLoadListener listener) { displayMedia(media, loop, listener); }
    default void playMedia(MediaInfo media, long position, long duration, boolean loop, MediaLoadListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void loadMedia(MediaInfo media, long position, long duration, boolean autoPlay, MediaLoadListener listener) { playMedia(media, position, duration, false, listener); }
    default void getMediaInfo(MediaInfo media, MediaInfoListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void fetchMediaInfo(MediaInfo media, MediaInfoListener listener) { getMediaInfo(media, listener); }
    default ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) { return null; }
    default ServiceSubscription<MediaInfoListener> getMediaPosition(MediaInfoListener listener) { return subscribeMediaInfo(listener); }
    default void getPlaylist(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void stopMedia(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void close() { }
    default boolean isMessageSupported() { return false; }
    default void sendMessage(String message, ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default ServiceSubscription<MessageReceivedListener> subscribeMessages(MessageReceivedListener listener) { return null; }
    default boolean getSubtitleSupported() { return false; }
    default boolean supportsSubtitles() { return getSubtitleSupported(); }
    default boolean isSubtitleLineSupported() { return false; }
    default void setSubtitle(String subtitleUrl) { }
    default void stopSubtitles() { }
    default void setSubtitleStyle(int backgroundColor, int textColor, float textSize, boolean bold, int encoding, int fontFamily, int edgeStyle, int edgeColor) { }
    default void setDisplayOptions(int textColor, int backgroundColor, float textSize, boolean bold, int edgeType, int edgeColor, int windowColor, int typeface) { }
    default void setAudioTrack(SubtitleTrack track, MediaInfo media) { }
    default void setTextTrack(SubtitleTrack track, MediaInfo media) { }
    default void onMediaUpdate(SubtitleTrack track, MediaInfo media) { setTextTrack(track, media); }
    default void onMediaInfoChanged(SubtitleTrack track, MediaInfo media) { setAudioTrack(track, media); }
    default float getPlaybackRate() { return 1f; }
    default void setPlaybackRate(double rate, ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void setSpeed(float speed) { setPlaybackRate(speed, null); }
    default void setVolume(double volume, ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default boolean isRotateSupported() { return false; }
    default void rotate(int direction) { }
    default void setZoom(float scale) { }
    default boolean supportsDuration() { return false; }
    default boolean supportsPlaylist() { return false; }
    default boolean supportsPause() { return false; }
    default boolean supportsMute() { return false; }
    default boolean isLive() { return false; }
    default boolean isReady2() { return false; }
    default boolean isSessionActive() { return false; }

    // The session's questions to a player; answered from the capabilities its service lists.
    default boolean hasPlayerCapability(String capability) { return this instanceof DeviceService && ((DeviceService) this).hasCapability(capability); }
    default boolean isCastDevice() { return false; }
    default boolean isWebReceiver() { return hasPlayerCapability("WebAppLauncher.Launch"); }
    default boolean isBusy() { return false; }
    default boolean isPlaybackSupported() { return hasPlayerCapability("MediaPlayer.Play.Video"); }
    default boolean supportsMediaInfo() { return hasPlayerCapability("MediaPlayer.MediaInfo.Get"); }
    default boolean supportsSubtitleSwitching() { return hasPlayerCapability("MediaPlayer.Subtitle.WebVTT"); }
    default boolean supportsSubtitleRemoval() { return supportsSubtitleSwitching(); }
    default boolean canStyleSubtitles() { return supportsSubtitleSwitching(); }
    default boolean needsSubtitleReload() { return false; }
    default boolean canAdjustRate() { return false; }
}
