/*
 * Provides the concrete Room database. Its open helper creates, drops and validates the
 * DiscoveredService table and stores an identity hash in room_master_table. The same hash is
 * passed to RoomOpenHelper, so a schema change must update the CREATE statement, the validation
 * map and both hash values together. Only DiscoveredService is watched for changes, clearAllTables
 * empties it, and the DAO is created lazily once.
 */
package com.garvelin.connectsdk.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DiscoveredServiceDao;
import unnamed.DiscoveredServiceDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CSDKDB_Impl extends CSDKDB {
  // The field is volatile so the double-checked locking in discoveredServiceDao publishes a fully
  // built DAO to other threads.
  private volatile DiscoveredServiceDao serviceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate version 2 must equal the @Database version, or Room will look for migrations
    // between the two.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns, types and NOT NULL flags here must match onValidateSchema exactly, or a
        // freshly created database fails its own check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DiscoveredService` (`uuid` TEXT NOT NULL, `serviceFilter` TEXT, `ipAddress` TEXT, `port` INTEGER NOT NULL, `location` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `addedManually` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single hash row, even when this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '196de4765f2b55d6a16811b82701ce02')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Callbacks are told about the destructive migration after the table is dropped.
        _db.execSQL("DROP TABLE IF EXISTS `DiscoveredService`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the invalidation tracker and the callbacks run, so they
        // see the open instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step, including MIGRATION_1_2.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column holds the name, type, notNull flag, primary-key position, default value and
        // origin. Only uuid has position 1, which makes it the sole primary key. uuid, port,
        // added, updated and addedManually are not null.
        final HashMap<String, TableInfo.Column> _columnsDiscoveredService = new HashMap<String, TableInfo.Column>(8);
        _columnsDiscoveredService.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscoveredService.put("serviceFilter", new TableInfo.Column("serviceFilter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscoveredService.put("ipAddress", new TableInfo.Column("ipAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscoveredService.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscoveredService.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscoveredService.put("added", new TableInfo.Column("added", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscoveredService.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscoveredService.put("addedManually", new TableInfo.Column("addedManually", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDiscoveredService = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDiscoveredService = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDiscoveredService = new TableInfo("DiscoveredService", _columnsDiscoveredService, _foreignKeysDiscoveredService, _indicesDiscoveredService);
        // Builds the actual layout from the database and compares it with the expected one. For
        // example, if addedManually had been added as nullable, the notNull flags would differ and
        // opening would fail with both layouts in the message.
        final TableInfo _existingDiscoveredService = TableInfo.read(_db, "DiscoveredService");
        if (! _infoDiscoveredService.equals(_existingDiscoveredService)) {
          return new RoomOpenHelper.ValidationResult(false, "DiscoveredService(com.garvelin.connectsdk.db.DiscoveredService).\n"
                  + " Expected:\n" + _infoDiscoveredService + "\n"
                  + " Found:\n" + _existingDiscoveredService);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "196de4765f2b55d6a16811b82701ce02", "608d8ae80153f1b5b7ce7a110dca3719");
    // Only the name and callback come from this class. The helper itself is built by the
    // configured factory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so only DiscoveredService is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DiscoveredService");
  }

  @Override
  public void clearAllTables() {
    // Must be called off the main thread. Rows are deleted inside a transaction.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DiscoveredService`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in finally, even when the delete fails. SQLite does not
      // allow VACUUM inside a transaction, so it is skipped while an outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converter classes it needs.
    _typeConvertersMap.put(DiscoveredServiceDao.class, DiscoveredServiceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The set is empty because no auto-migrations are declared. Upgrades rely on manual migrations
    // such as MIGRATION_1_2.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public DiscoveredServiceDao discoveredServiceDao() {
    // The fast path skips the lock once the DAO exists. The check is repeated under the lock so
    // two threads racing here still create only one instance.
    if (serviceDao != null) {
      return serviceDao;
    } else {
      synchronized(this) {
        if(serviceDao == null) {
          serviceDao = new DiscoveredServiceDao_Impl(this);
        }
        return serviceDao;
      }
    }
  }
}
