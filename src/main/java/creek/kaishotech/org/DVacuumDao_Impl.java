package creek.kaishotech.org;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;

/**
 * Runs a raw query, such as VACUUM, outside any transaction.
 */
public final class DVacuumDao_Impl implements DVacuumDao
{
    private final RoomDatabase __db;

    public DVacuumDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public int vacuum(final SupportSQLiteQuery query) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, query, false, null);
        try {
            return (_cursor.moveToFirst() && _cursor.getColumnCount() > 0) ? _cursor.getInt(0) : 0;
        } finally {
            _cursor.close();
        }
    }
}
