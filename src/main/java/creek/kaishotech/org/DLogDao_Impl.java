/*
 * Implements DLogDao on a RoomDatabase: DLog rows go in through a prepared INSERT OR IGNORE
 * adapter and come back through SQLite queries whose arguments are bound by position. Each read
 * takes a pooled RoomSQLiteQuery, binds its arguments from 1 upward, runs it with DBUtil.query and
 * maps cursor columns by name. In finally it closes the cursor and then releases the query. Time
 * filters on the lists are half-open ranges and lists come newest stamp first. Each SUM method
 * returns 0 when the cursor has no row, and each write runs in its own transaction that is rolled
 * back if it throws.
 */
package creek.kaishotech.org;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DLogDao_Impl implements DLogDao {
  // Database used by every method, both for its transactions and for running queries.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by insert and insertAll.
  private final EntityInsertionAdapter<DLog> __insertionAdapterOfDLog;

  public DLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDLog = new EntityInsertionAdapter<DLog>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that breaks a constraint of the DLog table is skipped without an
        // exception and the stored row is left unchanged.
        return "INSERT OR IGNORE INTO `DLog` (`position`,`thing`,`count`,`stamp`,`note`,`target`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DLog value) {
        // Values are bound in the order of the column list in createQuery, so adding a column
        // means changing both together. note is the only field checked for null, and a null note
        // is bound as SQL NULL.
        stmt.bindLong(1, value.position);
        stmt.bindLong(2, value.thing);
        stmt.bindLong(3, value.count);
        stmt.bindLong(4, value.stamp);
        if (value.note == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.note);
        }
        stmt.bindLong(6, value.target);
      }
    };
  }

  @Override
  public long insert(final DLog record) {
    // Guards against this blocking call running inside a suspending Room transaction; the read
    // methods start with the same check.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is never reached and endTransaction in
    // finally rolls the write back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDLog.insertAndReturnId(record);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertAll(final DLog... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All records go in under one transaction, so an exception partway through also discards the
      // rows already inserted in this call. The array holds one id per record.
      long[] _result = __insertionAdapterOfDLog.insertAndReturnIdsArray(records);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DLog getLast() {
    // Only the row with the greatest stamp is read. If several rows share that stamp, SQLite
    // decides which one comes back.
    final String _sql = "SELECT * FROM DLog ORDER by stamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once; if a column is missing, the lookup throws
      // instead of reading the wrong slot.
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfThing = CursorUtil.getColumnIndexOrThrow(_cursor, "thing");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      final DLog _result;
      // An empty table gives no first row, so the method returns null and callers must check for
      // it.
      if(_cursor.moveToFirst()) {
        _result = new DLog();
        _result.position = _cursor.getInt(_cursorIndexOfPosition);
        _result.thing = _cursor.getInt(_cursorIndexOfThing);
        _result.count = _cursor.getInt(_cursorIndexOfCount);
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.note = _cursor.getString(_cursorIndexOfNote);
        _result.target = _cursor.getInt(_cursorIndexOfTarget);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to its pool, both on a normal return and
      // on an exception.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DLog> getAll(final long TimeStart, final long TimeEnd) {
    // The range is half-open. With TimeStart=100 and TimeEnd=200, a row stamped 100 is included
    // and one stamped 200 is not, so back-to-back ranges that share an end point never count a row
    // twice.
    final String _sql = "SELECT * FROM DLog where stamp>=? AND stamp<? ORDER by stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, TimeStart);
    _argIndex = 2;
    _statement.bindLong(_argIndex, TimeEnd);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfThing = CursorUtil.getColumnIndexOrThrow(_cursor, "thing");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      // Capacity is preset to the row count, and the loop keeps the query's newest-first order.
      // When nothing matches, the result is an empty list rather than null.
      final List<DLog> _result = new ArrayList<DLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLog _item;
        _item = new DLog();
        _item.position = _cursor.getInt(_cursorIndexOfPosition);
        _item.thing = _cursor.getInt(_cursorIndexOfThing);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.note = _cursor.getString(_cursorIndexOfNote);
        _item.target = _cursor.getInt(_cursorIndexOfTarget);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DLog> getAll(final long TimeStart, final long TimeEnd, final int POS) {
    // A row matches when POS equals either its position or its target, and a row where both are
    // equal is still returned only once.
    final String _sql = "SELECT * FROM DLog where stamp>=? AND stamp<? AND ( position=? OR target=? ) ORDER by stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, TimeStart);
    _argIndex = 2;
    _statement.bindLong(_argIndex, TimeEnd);
    _argIndex = 3;
    // POS is bound to both placeholder 3 and placeholder 4. If either bind is dropped, that
    // placeholder stays NULL, and comparing with NULL matches nothing.
    _statement.bindLong(_argIndex, POS);
    _argIndex = 4;
    _statement.bindLong(_argIndex, POS);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfThing = CursorUtil.getColumnIndexOrThrow(_cursor, "thing");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      final List<DLog> _result = new ArrayList<DLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLog _item;
        _item = new DLog();
        _item.position = _cursor.getInt(_cursorIndexOfPosition);
        _item.thing = _cursor.getInt(_cursorIndexOfThing);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.note = _cursor.getString(_cursorIndexOfNote);
        _item.target = _cursor.getInt(_cursorIndexOfTarget);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DLog> getAll(final long TimeStart, final long TimeEnd, final String NOTE) {
    // NOTE is used as a LIKE pattern exactly as given, so the caller adds any wildcards; for
    // example "%rent%" matches any note containing rent. Rows with a NULL note never match.
    final String _sql = "SELECT * FROM DLog where stamp>=? AND stamp<? AND note LIKE ? ORDER by stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, TimeStart);
    _argIndex = 2;
    _statement.bindLong(_argIndex, TimeEnd);
    _argIndex = 3;
    // A null NOTE binds SQL NULL, and LIKE NULL is never true, so the list comes back empty.
    if (NOTE == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, NOTE);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfThing = CursorUtil.getColumnIndexOrThrow(_cursor, "thing");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      final List<DLog> _result = new ArrayList<DLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLog _item;
        _item = new DLog();
        _item.position = _cursor.getInt(_cursorIndexOfPosition);
        _item.thing = _cursor.getInt(_cursorIndexOfThing);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.note = _cursor.getString(_cursorIndexOfNote);
        _item.target = _cursor.getInt(_cursorIndexOfTarget);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DLog> getAll(final long TimeStart, final long TimeEnd, final int POS, final String NOTE) {
    // All conditions must hold together: the half-open stamp range, POS as position or target, and
    // the note pattern.
    final String _sql = "SELECT * FROM DLog where stamp>=? AND stamp<? AND ( position=? OR target=? ) AND note LIKE ? ORDER by stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, TimeStart);
    _argIndex = 2;
    _statement.bindLong(_argIndex, TimeEnd);
    _argIndex = 3;
    _statement.bindLong(_argIndex, POS);
    _argIndex = 4;
    // POS fills both placeholder 3 and placeholder 4, in the same way as the three-argument
    // getAll.
    _statement.bindLong(_argIndex, POS);
    _argIndex = 5;
    if (NOTE == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, NOTE);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfThing = CursorUtil.getColumnIndexOrThrow(_cursor, "thing");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfTarget = CursorUtil.getColumnIndexOrThrow(_cursor, "target");
      final List<DLog> _result = new ArrayList<DLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLog _item;
        _item = new DLog();
        _item.position = _cursor.getInt(_cursorIndexOfPosition);
        _item.thing = _cursor.getInt(_cursorIndexOfThing);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.note = _cursor.getString(_cursorIndexOfNote);
        _item.target = _cursor.getInt(_cursorIndexOfTarget);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getBalance(final int POS, final int MONEY) {
    // Adds up count over every row with this position and thing, with no time limit. The total is
    // read as a long from column 0.
    final String _sql = "SELECT SUM(count) FROM DLog WHERE position=? AND thing=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, POS);
    _argIndex = 2;
    _statement.bindLong(_argIndex, MONEY);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // SUM without GROUP BY always yields one row, so this is the usual path; when no row
      // matches, that single row holds NULL.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getBalance(final int POS, final int MONEY, final long TIME) {
    // Unlike the list queries, the upper bound here is inclusive (stamp<=), so with TIME=200 a row
    // stamped 200 is counted.
    final String _sql = "SELECT SUM(count) FROM DLog WHERE position=? AND thing=? AND stamp<=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, POS);
    _argIndex = 2;
    _statement.bindLong(_argIndex, MONEY);
    _argIndex = 3;
    _statement.bindLong(_argIndex, TIME);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getSum(final int PFROM, final int PTO, final int MONEY, final long TFROM,
      final long TTO) {
    // Both ranges are half-open. With PFROM=0 and PTO=10, positions 0 through 9 are covered, and
    // stamps run from TFROM up to but not including TTO.
    final String _sql = "SELECT SUM(count) FROM DLog WHERE position>=? AND position<? AND thing=? AND stamp>=? AND stamp<?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, PFROM);
    _argIndex = 2;
    _statement.bindLong(_argIndex, PTO);
    _argIndex = 3;
    _statement.bindLong(_argIndex, MONEY);
    _argIndex = 4;
    _statement.bindLong(_argIndex, TFROM);
    _argIndex = 5;
    _statement.bindLong(_argIndex, TTO);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getSumAll(final int PFROM, final int PTO, final int MONEY) {
    // The rows are already filtered to one thing, so GROUP BY thing yields one row or none; unlike
    // getSum, there is no time filter.
    final String _sql = "SELECT SUM(count) FROM DLog WHERE position>=? AND position<? AND thing=? GROUP BY thing";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, PFROM);
    _argIndex = 2;
    _statement.bindLong(_argIndex, PTO);
    _argIndex = 3;
    _statement.bindLong(_argIndex, MONEY);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // When no row matches, the grouped query returns no rows at all, so moveToFirst fails and 0
      // is returned.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int[] getAllPos(final int PFROM, final int PTO, final long TFROM, final long TTO) {
    // GROUP BY returns each distinct position once, taken from rows in the half-open position and
    // stamp ranges.
    final String _sql = "SELECT position FROM DLog WHERE position>=? AND position<? AND stamp>=? AND stamp<? GROUP BY position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, PFROM);
    _argIndex = 2;
    _statement.bindLong(_argIndex, PTO);
    _argIndex = 3;
    _statement.bindLong(_argIndex, TFROM);
    _argIndex = 4;
    _statement.bindLong(_argIndex, TTO);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The array is sized from the row count, and the loop writes one slot per row, so every slot
      // is filled.
      final int[] _result = new int[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final int _item;
        // Column 0 is position, the only column selected.
        _item = _cursor.getInt(0);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DLogSumMoney> getSumMoney(final int PFROM, final int PTO, final long TFROM,
      final long TTO) {
    // One row per thing value, with count summed over every position in [PFROM, PTO) and every
    // stamp in [TFROM, TTO).
    final String _sql = "SELECT thing,SUM(count) FROM DLog WHERE position>=? AND position<? AND stamp>=? AND stamp<? GROUP BY thing";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, PFROM);
    _argIndex = 2;
    _statement.bindLong(_argIndex, PTO);
    _argIndex = 3;
    _statement.bindLong(_argIndex, TFROM);
    _argIndex = 4;
    _statement.bindLong(_argIndex, TTO);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfThing = CursorUtil.getColumnIndexOrThrow(_cursor, "thing");
      // The sum has no alias, so its column is found by the expression text. If the SELECT
      // expression is edited without updating this name, the lookup throws.
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "SUM(count)");
      final List<DLogSumMoney> _result = new ArrayList<DLogSumMoney>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLogSumMoney _item;
        _item = new DLogSumMoney();
        // The thing column goes into money and the summed count goes into sum.
        _item.money = _cursor.getInt(_cursorIndexOfThing);
        _item.sum = _cursor.getLong(_cursorIndexOfCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DLogSumMoney> getSumMoney(final int POS, final long TFROM, final long TTO) {
    // The same per-thing sums, restricted to one exact position instead of a range.
    final String _sql = "SELECT thing,SUM(count) FROM DLog WHERE position=? AND stamp>=? AND stamp<? GROUP BY thing";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, POS);
    _argIndex = 2;
    _statement.bindLong(_argIndex, TFROM);
    _argIndex = 3;
    _statement.bindLong(_argIndex, TTO);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfThing = CursorUtil.getColumnIndexOrThrow(_cursor, "thing");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "SUM(count)");
      final List<DLogSumMoney> _result = new ArrayList<DLogSumMoney>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DLogSumMoney _item;
        _item = new DLogSumMoney();
        _item.money = _cursor.getInt(_cursorIndexOfThing);
        _item.sum = _cursor.getLong(_cursorIndexOfCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
