/*
 * Declares the Room database at schema version 2, holding one DiscoveredService table with type
 * converters. It exposes the table's DAO and a 1→2 migration. The migration adds the addedManually
 * column and then logs the resulting column names. Any failure is logged and reported to
 * AppUtils before being rethrown.
 */
package com.garvelin.connectsdk.db;

import android.database.Cursor;
import android.util.Log;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import unnamed.AppUtils;
import unnamed.Converters;
import unnamed.DiscoveredService;
import unnamed.DiscoveredServiceDao;

@Database(entities = {DiscoveredService.class}, version = 2)
@TypeConverters(Converters.class)
public abstract class CSDKDB extends RoomDatabase {
    private final static String LOG_TAG = CSDKDB.class.getSimpleName();
    public abstract DiscoveredServiceDao discoveredServiceDao();

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // NOT NULL with DEFAULT 0 gives every existing row 0. This matches the NOT NULL
                // INTEGER column that schema validation expects.
                database.execSQL("ALTER TABLE DiscoveredService "
                    + "ADD COLUMN addedManually integer not null DEFAULT 0");
                // This query only reads the column names for logging, and the cursor is closed
                // afterwards.
                Cursor cursor = database.query("select * from DiscoveredService");

                for (String colName : cursor.getColumnNames())
                    Log.i(LOG_TAG, "Columns "  + colName);

                cursor.close();


            } catch (Throwable e) {

                // The error is rethrown after logging, so the migration still fails instead of
                // leaving a half-changed schema.
                Log.w(LOG_TAG, e);
                AppUtils.reportException(e);
                throw e;
            }


        }
    };
}
