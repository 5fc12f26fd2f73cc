/* Stand-in for the device-control library's launch session (an app or media started on a device). */
package unnamed;

import com.connectsdk.service.DeviceService;

public class DialLaunchResult {
    public enum Type { App, Media }

    private DeviceService service;
    private Type type;
    private String appId;
    private String appName;

    public DeviceService getService() { return service; }
    public void setService(DeviceService service) { this.service = service; }
    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
}
