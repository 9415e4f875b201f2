package creek.kaishotech.org;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the DName table. Every write runs in its own transaction.
 */
@SuppressWarnings("unchecked")
public final class DNameDao_Impl implements DNameDao
{
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<DName> __insertionAdapterOfDName;

    private final SharedSQLiteStatement __preparedStmtOfUpdateName;

    private final SharedSQLiteStatement __preparedStmtOfUpdateRXstamp;

    private final SharedSQLiteStatement __preparedStmtOfUpdateTXstamp;

    public DNameDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDName = new EntityInsertionAdapter<DName>(__db) {
            @Override
            public String createQuery() {
                // An id that already exists is skipped; insertAndReturnId then returns -1.
                return "INSERT OR IGNORE INTO `DName` (`id`,`name`,`stamp`,`stampRX`,`stampTX`,`stampRXTX`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DName value) {
                stmt.bindLong(1, value.id);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                stmt.bindLong(3, value.stamp);
                stmt.bindLong(4, value.stampRX);
                stmt.bindLong(5, value.stampTX);
                stmt.bindLong(6, value.stampRXTX);
            }
        };
        this.__preparedStmtOfUpdateName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The stamp guard drops an equal or older rename.
                return "UPDATE DName SET name=?,stamp=? WHERE id=? AND stamp<?";
            }
        };
        this.__preparedStmtOfUpdateRXstamp = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE DName SET stampRX=? WHERE id=?";
            }
        };
        this.__preparedStmtOfUpdateTXstamp = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE DName SET stampTX=? WHERE id=?";
            }
        };
    }

    @Override
    public long insert(final DName name) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfDName.insertAndReturnId(name);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateName(final int uid, final String name, final long stamp) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateName.acquire();
        if (name == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, name);
        }
        _stmt.bindLong(2, stamp);
        _stmt.bindLong(3, uid);
        _stmt.bindLong(4, stamp);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateName.release(_stmt);
        }
    }

    @Override
    public void updateRXstamp(final int id, final long time) {
        updateStamp(__preparedStmtOfUpdateRXstamp, id, time);
    }

    @Override
    public void updateTXstamp(final int id, final long time) {
        updateStamp(__preparedStmtOfUpdateTXstamp, id, time);
    }

    private void updateStamp(final SharedSQLiteStatement statement, final int id, final long time) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = statement.acquire();
        _stmt.bindLong(1, time);
        _stmt.bindLong(2, id);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            statement.release(_stmt);
        }
    }

    @Override
    public List<DName> getAllRX() {
        return query(RoomSQLiteQuery.acquire("SELECT * FROM DName ORDER BY stampRX DESC", 0));
    }

    @Override
    public List<DName> getAllTX() {
        return query(RoomSQLiteQuery.acquire("SELECT * FROM DName ORDER BY stampTX DESC", 0));
    }

    @Override
    public List<DName> getAllPos() {
        return query(RoomSQLiteQuery.acquire("SELECT * FROM DName ORDER BY id ASC", 0));
    }

    @Override
    public List<DName> getAllPos(final int from, final int to) {
        // Half-open: from is included, to is not.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DName WHERE id>=? AND id<? ORDER BY id ASC", 2);
        _statement.bindLong(1, from);
        _statement.bindLong(2, to);
        return query(_statement);
    }

    private List<DName> query(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
            final int _cursorIndexOfStampRX = CursorUtil.getColumnIndexOrThrow(_cursor, "stampRX");
            final int _cursorIndexOfStampTX = CursorUtil.getColumnIndexOrThrow(_cursor, "stampTX");
            final int _cursorIndexOfStampRXTX = CursorUtil.getColumnIndexOrThrow(_cursor, "stampRXTX");
            final List<DName> _result = new ArrayList<DName>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DName _item = new DName();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
                _item.stampRX = _cursor.getLong(_cursorIndexOfStampRX);
                _item.stampTX = _cursor.getLong(_cursorIndexOfStampTX);
                _item.stampRXTX = _cursor.getLong(_cursorIndexOfStampRXTX);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getName(final int id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT name FROM DName WHERE id=?", 1);
        _statement.bindLong(1, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // An unknown id gives null.
            if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                return _cursor.getString(0);
            }
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
