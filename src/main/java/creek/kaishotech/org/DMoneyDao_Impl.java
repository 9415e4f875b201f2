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
 * DAO over the DMoney table. Reads release their pooled query in finally.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DMoneyDao_Impl implements DMoneyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DMoney> __insertionAdapterOfDMoney;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRate;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTimeAccess;

  public DMoneyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // An id or name that already exists is skipped, so initTables can run on every start.
    this.__insertionAdapterOfDMoney = new EntityInsertionAdapter<DMoney>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `DMoney` (`id`,`name`,`rate`,`timeRate`,`timeAccess`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DMoney value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindDouble(3, value.rate);
        stmt.bindLong(4, value.timeRate);
        stmt.bindLong(5, value.timeAccess);
      }
    };
    this.__preparedStmtOfUpdateRate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE DMoney SET rate=?,timeRate=? WHERE id=? AND timeRate<?";
      }
    };
    this.__preparedStmtOfUpdateTimeAccess = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE DMoney SET timeAccess=? WHERE id=?";
      }
    };
  }

  @Override
  public long insert(final DMoney cn) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDMoney.insertAndReturnId(cn);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRate(final int position, final double rate, final long currentTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRate.acquire();
    _stmt.bindDouble(1, rate);
    _stmt.bindLong(2, currentTime);
    _stmt.bindLong(3, position);
    // currentTime again for the timeRate<? guard.
    _stmt.bindLong(4, currentTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRate.release(_stmt);
    }
  }

  @Override
  public void updateTimeAccess(final int position, final long currentTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTimeAccess.acquire();
    _stmt.bindLong(1, currentTime);
    _stmt.bindLong(2, position);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTimeAccess.release(_stmt);
    }
  }

  @Override
  public List<DMoney> getMoneyOrderByID() {
    return queryMoney("SELECT * FROM DMoney ORDER BY id ASC");
  }

  @Override
  public List<DMoney> getMoneyOrderByAccessTime() {
    return queryMoney("SELECT * FROM DMoney ORDER BY timeAccess DESC");
  }

  private List<DMoney> queryMoney(final String _sql) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
      final int _cursorIndexOfTimeRate = CursorUtil.getColumnIndexOrThrow(_cursor, "timeRate");
      final int _cursorIndexOfTimeAccess = CursorUtil.getColumnIndexOrThrow(_cursor, "timeAccess");
      final List<DMoney> _result = new ArrayList<DMoney>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DMoney _item = new DMoney();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.rate = _cursor.getFloat(_cursorIndexOfRate);
        _item.timeRate = _cursor.getLong(_cursorIndexOfTimeRate);
        _item.timeAccess = _cursor.getLong(_cursorIndexOfTimeAccess);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The three array getters share the id order, so index i is the same row in each.
  @Override
  public int[] getIDArrayOrderByID() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM DMoney ORDER BY id ASC", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        _result[_index++] = _cursor.getInt(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String[] getNameArrayOrderByID() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT name FROM DMoney ORDER BY id ASC", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String[] _result = new String[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        _result[_index++] = _cursor.isNull(0) ? null : _cursor.getString(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public float[] getRateArrayOrderByID() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT rate FROM DMoney ORDER BY id ASC", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final float[] _result = new float[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        _result[_index++] = _cursor.getFloat(0);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getRecordSum() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM DMoney", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
