/*
 * Stand-in for the device-control library's playback control capability, with the members the
 * app's services override (the Roku and the receiver services); defaults report unsupported.
 */
package unnamed;

public interface MediaControl extends Capability {
    enum PlayState { Unknown, Idle, Playing, Paused, Buffering, Finished }

    interface PlayStateListener extends ResponseListener<PlayState> { }
    interface PositionListener extends ResponseListener<Long> { }
    interface DurationListener extends ResponseListener<Long> { }

    default Capability.Priority getMediaControlPriority() { return Capability.Priority.NORMAL; }
    default Capability.Priority getCommandPriority() { return getMediaControlPriority(); }
    /**
     * In Connect SDK's MediaControl, play, pause, stop, rewind, fastForward, seek, getPosition,
     * getDuration and getPlayState are abstract, so every service supplies them. Here they default
     * to posting ServiceError.unsupported() to the listener on the main thread, or to nothing when
     * the listener is null.
     */
    default void play(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void pause(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void resume(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void stop(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void rewind(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void fastForward(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void seek(long position, ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default boolean isSeekSupported() { return false; }
    default boolean isSeekable() { return isSeekSupported(); }
    default boolean isPositionSupported() { return false; }
    default boolean isDurationSupported() { return false; }
    default boolean isPlayStateSupported() { return false; }
    default void getPosition(PositionListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default ServiceSubscription<PositionListener> subscribePosition(PositionListener listener) { return null; }
    default void getDuration(DurationListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default ServiceSubscription<DurationListener> subscribeDuration(DurationListener listener) { return null; }
    default ServiceSubscription<DurationListener> unsubscribeDuration(DurationListener listener) { return null; }
    default void getPlayState(PlayStateListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) { return null; }
    default void subscribeVolumeChange(VolumeControl.VolumeListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default ServiceSubscription<ResponseListener<Boolean>> subscribeMute(ResponseListener<Boolean> listener) { return null; }
    default float getVolumeScale() { return 1f; }
    default void setVolumeLevel(int level) { }
}
