/* Stand-in for the device-control library's volume capability; defaults report unsupported. */
package unnamed;

/**
 * Defaults report no support: false, a null subscription, or ServiceError.unsupported() passed to
 * ResponseHelper.error.
 */
public interface VolumeControl extends Capability {
    String[] CAPABILITIES = { "VolumeControl.Get", "VolumeControl.Set", "VolumeControl.Subscribe" };

    interface VolumeListener extends ResponseListener<Float> { }

    default boolean isVolumeSupported() { return false; }
    default void getVolume(VolumeListener listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void setVolume(float volume, ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default void getVolumeStatus(ResponseListener<Object> listener) { ResponseHelper.error(listener, ServiceError.unsupported()); }
    default ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) { return null; }
}
