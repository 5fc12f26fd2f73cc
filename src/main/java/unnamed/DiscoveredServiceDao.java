/*
 * The device database's (CSDKDB) table of discovered services.
 */
package unnamed;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.connectsdk.service.DeviceService;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

@Dao
public interface DiscoveredServiceDao {
    /**
     * REPLACE writes the whole row again when the uuid already exists, so any column the new
     * object does not carry is lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DiscoveredService service);

    @Query("SELECT * FROM DiscoveredService")
    List<DiscoveredService> getAll();

    /**
     * Returns null when no row has this uuid.
     */
    @Query("SELECT * FROM DiscoveredService WHERE uuid = :uuid")
    DiscoveredService get(String uuid);

    /** A discovery listener that keeps the services of each device found or updated, off the main thread. */
    default DiscoveryListener saver(Executor executor) {
        return new DiscoveryListener() {
            @Override public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                onDeviceUpdated(manager, device);
            }

            // Each service that has a description is queued as its own task on the executor, so
            // the database reads and writes leave the thread that delivers the discovery events.
            @Override public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                for (DeviceService service : device.getServices()) {
                    ServiceDescription sd = service.getServiceDescription();
                    if (sd != null) executor.execute(() -> {
                        DiscoveredService row = new DiscoveredService(sd);
                        // Because REPLACE overwrites the row, the first-seen date is copied from
                        // the stored row. Without this, added would reset on every update; updated
                        // is always set to now.
                        DiscoveredService known = get(row.uuid);
                        if (known != null) row.added = known.added;
                        row.updated = new Date();
                        insert(row);
                    });
                }
            }

            // Lost devices keep their rows.
            @Override public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            }
        };
    }
}
