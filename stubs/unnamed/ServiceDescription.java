/* Stand-in for the device-control library's service description (what discovery learnt of one service). */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServiceDescription {
    private String serviceID;
    private String uuid;
    private String ipAddress;
    private int port;
    private String serviceFilter;
    private String locationXML;
    private String friendlyName;
    private String manufacturer;
    private String modelName;
    private String modelNumber;
    private String modelDescription;
    private String version;
    private long lastDetection;
    private String routeId;
    private final List<DiscoveryFilter> serviceList = new ArrayList<>();

    public ServiceDescription(String serviceID, String uuid, String ipAddress) {
        this.serviceID = serviceID;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
    }

    public String getServiceID() { return serviceID; }
    public String getUUID() { return uuid; }
    public String getIpAddress() { return ipAddress; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getServiceFilter() { return serviceFilter; }
    public void setServiceFilter(String serviceFilter) { this.serviceFilter = serviceFilter; }
    public String getLocationXML() { return locationXML; }
    public void setLocationXML(String locationXML) { this.locationXML = locationXML; }
    public String getFriendlyName() { return friendlyName; }
    public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public String getModelNumber() { return modelNumber; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }
    public String getModelDescription() { return modelDescription; }
    public void setModelDescription(String modelDescription) { this.modelDescription = modelDescription; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public long getLastDetection() { return lastDetection; }
    public void setLastDetection(long lastDetection) { this.lastDetection = lastDetection; }
    public List<DiscoveryFilter> getServiceList() { return serviceList; }
    /** The media route this service was found through (cast devices). */
    public String getRouteId() { return routeId; }
    public void setRouteId(String routeId) { this.routeId = routeId; }

    public String describe() {
        return serviceID + " " + friendlyName + " " + ipAddress + ":" + port + " " + uuid;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("serviceId", serviceID).put("uuid", uuid).put("ipAddress", ipAddress).put("port", port)
                    .put("friendlyName", friendlyName).put("modelName", modelName).put("locationXML", locationXML);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override public String toString() { return describe(); }
}
