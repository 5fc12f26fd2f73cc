/*
 * Builds a version 1 database by hand, with a DiscoveredService table of that version and one row,
 * then opens it through Room with MIGRATION_1_2 to check that the row survives and that
 * addedManually reads as false for it. A service inserted through the DAO with addedManually set
 * then shows that the column is written and read back.
 */
package com.garvelin.connectsdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DiscoveredService;
import unnamed.DiscoveredServiceDao;
import unnamed.ServiceDescription;

@RunWith(RobolectricTestRunner.class)
public class CSDKDBTest {
    @Test
    public void versionOneDatabaseIsMigratedAndKeepsItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("csdk-v1"), null);
        v1.execSQL("CREATE TABLE `DiscoveredService` (`uuid` TEXT NOT NULL, `serviceFilter` TEXT, `ipAddress` TEXT, "
                + "`port` INTEGER NOT NULL, `location` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        ContentValues row = new ContentValues();
        row.put("uuid", "old");
        row.put("port", 8060);
        row.put("added", 1000L);
        row.put("updated", 2000L);
        v1.insert("DiscoveredService", null, row);
        // Room reads this version from the file to choose which migrations to run.
        v1.setVersion(1);
        v1.close();

        CSDKDB db = Room.databaseBuilder(context, CSDKDB.class, "csdk-v1").addMigrations(CSDKDB.MIGRATION_1_2)
                .allowMainThreadQueries().build();
        DiscoveredServiceDao dao = db.discoveredServiceDao();
        DiscoveredService old = dao.get("old");
        assertEquals(8060, old.port);
        // updated is stored as milliseconds and read back as a Date, so getTime gives the 2000
        // written above.
        assertEquals(2000L, old.updated.getTime());
        assertFalse(old.addedManually);

        // The second argument becomes the uuid that dao.get looks up below, and the third the
        // ipAddress.
        ServiceDescription sd = new ServiceDescription("Roku", "new", "127.0.0.1");
        sd.setPort(8060);
        DiscoveredService added = new DiscoveredService(sd);
        added.addedManually = true;
        dao.insert(added);
        List<DiscoveredService> all = dao.getAll();
        assertEquals(2, all.size());
        assertTrue(dao.get("new").addedManually);
        assertEquals("127.0.0.1", dao.get("new").ipAddress);
        db.close();
    }
}
