package creek.kaishotech.org;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Room data access for the DUpload queue. Every write runs in its own transaction.
 */
@SuppressWarnings("unchecked")
public final class DUploadDao_Impl implements DUploadDao
{
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<DUpload> __insertionAdapterOfDUpload;

    private final EntityDeletionOrUpdateAdapter<DUpload> __deletionAdapterOfDUpload;

    public DUploadDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDUpload = new EntityInsertionAdapter<DUpload>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) lets SQLite assign the uid of a new item.
                return "INSERT OR ABORT INTO `DUpload` (`uid`,`stamp`,`content`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DUpload value) {
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.stamp);
                if (value.content == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindBlob(3, value.content);
                }
            }
        };
        this.__deletionAdapterOfDUpload = new EntityDeletionOrUpdateAdapter<DUpload>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by uid only.
                return "DELETE FROM `DUpload` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DUpload value) {
                stmt.bindLong(1, value.uid);
            }
        };
    }

    @Override
    public long insert(final DUpload upload) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfDUpload.insertAndReturnId(upload);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final DUpload upload) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfDUpload.handle(upload);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int getSum() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM DUpload", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public DUpload pickOneItem() {
        // Oldest first: the lowest stamp, then the lowest uid.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM DUpload ORDER BY stamp ASC, uid ASC LIMIT 1", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final DUpload _result;
            if (_cursor.moveToFirst()) {
                _result = new DUpload();
                _result.uid = _cursor.getLong(_cursorIndexOfUid);
                _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
                _result.content = _cursor.getBlob(_cursorIndexOfContent);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
