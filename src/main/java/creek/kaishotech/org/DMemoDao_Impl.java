/*
 * Implements DMemoDao on a RoomDatabase. Inserts go through a prepared INSERT OR IGNORE adapter,
 * edits through one reusable shared UPDATE statement, and reads through pooled queries taken per
 * call. Each write runs in its own transaction, which is rolled back if the statement throws.
 * Reads map cursor columns by name into new DMemo objects, and each one closes its cursor and
 * releases its query in finally.
 */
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class DMemoDao_Impl implements DMemoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DMemo> __insertionAdapterOfDMemo;

  // A single UPDATE statement compiled once and handed out to each call through acquire and
  // release.
  private final SharedSQLiteStatement __preparedStmtOfUpdateMemo;

  public DMemoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDMemo = new EntityInsertionAdapter<DMemo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `DMemo` (`uid`,`content`,`stamp`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DMemo value) {
        stmt.bindLong(1, value.uid);
        if (value.content == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.content);
        }
        stmt.bindLong(3, value.stamp);
      }
    };
    this.__preparedStmtOfUpdateMemo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The stamp<? guard lets only a newer edit apply. With a stored stamp of 500, currentTime
        // 400 changes nothing, while 600 writes the content and sets stamp to 600.
        final String _query = "UPDATE DMemo SET content=?,stamp=? WHERE uid=? AND stamp<?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final DMemo memo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDMemo.insertAndReturnId(memo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateMemo(final long uid, final long currentTime, final String content) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMemo.acquire();
    // Placeholders follow the SQL order content, stamp, uid, stamp. currentTime fills both 2 and
    // 4, so it becomes the new stamp and is also the value the old stamp must be below.
    int _argIndex = 1;
    if (content == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, content);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, currentTime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, uid);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, currentTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement goes back to the shared holder even when executeUpdateDelete throws, so the
      // next call can acquire it.
      __preparedStmtOfUpdateMemo.release(_stmt);
    }
  }

  @Override
  public List<DMemo> getAll() {
    final String _sql = "SELECT * FROM DMemo ORDER BY stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final List<DMemo> _result = new ArrayList<DMemo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DMemo _item;
        _item = new DMemo();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.content = _cursor.getString(_cursorIndexOfContent);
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
  public List<DMemo> getAll(final String note) {
    // note is used as a LIKE pattern, so the caller supplies any wildcards. A null note binds NULL
    // and matches nothing.
    final String _sql = "SELECT * FROM DMemo WHERE content LIKE ? ORDER BY stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (note == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, note);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final List<DMemo> _result = new ArrayList<DMemo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DMemo _item;
        _item = new DMemo();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.content = _cursor.getString(_cursorIndexOfContent);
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
  public String getMemo(final long uid) {
    final String _sql = "SELECT content FROM DMemo WHERE uid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // uid carries a unique index, so at most one row comes back; with no row, the result is
      // null.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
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
