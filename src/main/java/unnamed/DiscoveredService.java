/*
 * A service that discovery found, as the device database (CSDKDB) keeps it: where it answers
 * and when it was first and last seen.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity
public class DiscoveredService {
    @PrimaryKey
    @NonNull
    public String uuid = "";
    public String serviceFilter;
    public String ipAddress;
    public int port;
    public String location;
    @NonNull
    public Date added = new Date();
    @NonNull
    public Date updated = new Date();
    public boolean addedManually;

    public DiscoveredService() {
    }

    public DiscoveredService(ServiceDescription sd) {
        uuid = sd.getUUID();
        serviceFilter = sd.getServiceFilter();
        ipAddress = sd.getIpAddress();
        port = sd.getPort();
        location = sd.getLocationXML();
    }
}
