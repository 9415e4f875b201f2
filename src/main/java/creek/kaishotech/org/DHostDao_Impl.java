/*
 * Implements DHostDao on a RoomDatabase with fixed SQL against the DHost table. Each write runs in
 * its own transaction, which endTransaction in a finally block commits only when
 * setTransactionSuccessful was reached. Fixed update statements are borrowed from
 * SharedSQLiteStatement pools and released after the transaction ends. Reads run one query and
 * copy the cursor columns, looked up by name, into DHost objects, closing the cursor and releasing
 * the query in finally.
 */
package creek.kaishotech.org;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DHostDao_Impl implements DHostDao
{
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<DHost> __insertionAdapterOfDHost;

    private final EntityDeletionOrUpdateAdapter<DHost> __deletionAdapterOfDHost;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfIncreaseCount;

    private final SharedSQLiteStatement __preparedStmtOfResetHost;

    public DHostDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDHost = new EntityInsertionAdapter<DHost>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE skips a row that violates a constraint instead of failing. nullif
                // passes a uid of 0 as NULL rather than 0.
                return "INSERT OR IGNORE INTO `DHost` (`uid`,`HostAndPort`,`FailureCount`,`stamp`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DHost value) {
                stmt.bindLong(1, value.uid);
                // A null hostAndPort is stored as SQL NULL.
                if (value.hostAndPort == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.hostAndPort);
                }
                stmt.bindLong(3, value.failureCount);
                stmt.bindLong(4, value.stamp);
            }
        };
        this.__deletionAdapterOfDHost = new EntityDeletionOrUpdateAdapter<DHost>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches only on uid; the other fields of the passed object are not
                // used.
                return "DELETE FROM `DHost` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DHost value) {
                stmt.bindLong(1, value.uid);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM DHost";
                return _query;
            }
        };
        this.__preparedStmtOfIncreaseCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Touches only the row with that uid; an unknown uid changes nothing.
                final String _query = "UPDATE DHost SET FailureCount=FailureCount+1 WHERE uid=?";
                return _query;
            }
        };
        this.__preparedStmtOfResetHost = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Every row whose HostAndPort equals the argument is reset. A null argument binds
                // NULL, and NULL never compares equal in SQL, so no row matches.
                final String _query = "UPDATE DHost SET FailureCount=0,stamp=? WHERE HostAndPort=?";
                return _query;
            }
        };
    }

    @Override
    public long insert(final DHost dHost) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the new row id, or -1 when OR IGNORE skipped the insert.
            long _result = __insertionAdapterOfDHost.insertAndReturnId(dHost);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final DHost dHost) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfDHost.handle(dHost);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after endTransaction, so
        // it goes back to the pool even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void increaseCount(final long uid) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncreaseCount.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, uid);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfIncreaseCount.release(_stmt);
        }
    }

    @Override
    public void resetHost(final String addrPort, final long time) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetHost.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, time);
        _argIndex = 2;
        if (addrPort == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, addrPort);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfResetHost.release(_stmt);
        }
    }

    @Override
    public List<DHost> getAll() {
        // Newest stamp first; an empty table gives an empty list.
        final String _sql = "SELECT * FROM DHost ORDER BY stamp DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are resolved once by name before the loop; a missing column throws
            // instead of reading the wrong field.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfHostAndPort = CursorUtil.getColumnIndexOrThrow(_cursor, "HostAndPort");
            final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "FailureCount");
            final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
            // Sized from the cursor's row count to avoid regrowing the list.
            final List<DHost> _result = new ArrayList<DHost>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DHost _item;
                _item = new DHost();
                _item.uid = _cursor.getLong(_cursorIndexOfUid);
                _item.hostAndPort = _cursor.getString(_cursorIndexOfHostAndPort);
                _item.failureCount = _cursor.getInt(_cursorIndexOfFailureCount);
                _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getCount() {
        final String _sql = "SELECT count(*) FROM DHost";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // count(*) always returns one row; the else branch only guards an empty cursor.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public DHost pickOneHost() {
        // RANDOM() ordering with LIMIT 1 returns one row chosen at random each call.
        final String _sql = "SELECT * FROM DHost ORDER BY RANDOM() LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfHostAndPort = CursorUtil.getColumnIndexOrThrow(_cursor, "HostAndPort");
            final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "FailureCount");
            final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
            final DHost _result;
            if (_cursor.moveToFirst()) {
                _result = new DHost();
                _result.uid = _cursor.getLong(_cursorIndexOfUid);
                _result.hostAndPort = _cursor.getString(_cursorIndexOfHostAndPort);
                _result.failureCount = _cursor.getInt(_cursorIndexOfFailureCount);
                _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
            } else {
                // Returned when the table has no rows, so callers must handle null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
