/* Stand-in for the device-control library's device listener (what a device tells its users). */
package unnamed;

import com.connectsdk.service.DeviceService;

import java.util.List;

public interface DeviceListener {
    void onDeviceReady(ConnectableDevice device);
    void onDeviceDisconnected(ConnectableDevice device);
    void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);
    void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed);
    void onConnectionFailed(ConnectableDevice device, ServiceError error);
    void onFailedToGoFullScreen(ConnectableDevice device);
    void onSubtitleLoadFailed(ConnectableDevice device);
    void onFailedToAutoPlay(ConnectableDevice device);
}
