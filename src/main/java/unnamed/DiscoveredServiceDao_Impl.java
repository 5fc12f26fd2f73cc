/*
 * The device database's DAO, written the way Room writes it: CSDKDB_Impl (kept in the sources)
 * builds it, and Room does not run over CSDKDB.
 */
package unnamed;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hand-written in Room's generated form. The constructor takes the RoomDatabase it reads and
 * writes, so no code generation step is needed.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DiscoveredServiceDao_Impl implements DiscoveredServiceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DiscoveredService> __insertionAdapterOfDiscoveredService;

  public DiscoveredServiceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDiscoveredService = new EntityInsertionAdapter<DiscoveredService>(__db) {
      @Override
      protected String createQuery() {
        // The column order here sets the placeholder indexes 1 to 8 that bind() fills. Changing
        // one requires changing the other.
        return "INSERT OR REPLACE INTO `DiscoveredService` (`uuid`,`serviceFilter`,`ipAddress`,`port`,`location`,`added`,`updated`,`addedManually`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DiscoveredService entity) {
        // uuid is bound directly because the entity keeps it non-null. The nullable text columns
        // go through bindNullable, since binding a null string throws.
        stmt.bindString(1, entity.uuid);
        bindNullable(stmt, 2, entity.serviceFilter);
        bindNullable(stmt, 3, entity.ipAddress);
        stmt.bindLong(4, entity.port);
        bindNullable(stmt, 5, entity.location);
        stmt.bindLong(6, Converters.dateToTimestamp(entity.added));
        stmt.bindLong(7, Converters.dateToTimestamp(entity.updated));
        // The boolean is stored as 1 or 0; query() reads any nonzero value back as true.
        stmt.bindLong(8, entity.addedManually ? 1 : 0);
      }
    };
  }

  private static void bindNullable(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(final DiscoveredService service) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in a transaction. If it throws, endTransaction runs without
    // setTransactionSuccessful, which rolls back, so nothing is half-written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDiscoveredService.insert(service);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DiscoveredService> getAll() {
    // This statement has no arguments, hence the count 0; query() releases it.
    return query(RoomSQLiteQuery.acquire("SELECT * FROM DiscoveredService", 0));
  }

  @Override
  public DiscoveredService get(final String uuid) {
    // acquire takes a statement from Room's pool sized for one argument. query() releases it in
    // its finally block, so it must not be used after that call returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DiscoveredService WHERE uuid = ?", 1);
    _statement.bindString(1, uuid);
    final List<DiscoveredService> _result = query(_statement);
    // uuid is the primary key, so there is at most one row; an empty result becomes null.
    return _result.isEmpty() ? null : _result.get(0);
  }

  private List<DiscoveredService> query(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // The false flag asks DBUtil not to copy the cursor into memory, and the null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<DiscoveredService> _result = new ArrayList<DiscoveredService>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DiscoveredService _item = new DiscoveredService();
        // Each column is found by name and the lookup throws if the column is missing, so the
        // table must keep these column names.
        _item.uuid = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "uuid"));
        _item.serviceFilter = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "serviceFilter"));
        _item.ipAddress = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "ipAddress"));
        _item.port = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "port"));
        _item.location = _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "location"));
        _item.added = Converters.fromTimestamp(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "added")));
        _item.updated = Converters.fromTimestamp(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "updated")));
        _item.addedManually = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "addedManually")) != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool even when reading fails.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
