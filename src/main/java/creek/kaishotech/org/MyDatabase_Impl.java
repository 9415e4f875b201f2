package creek.kaishotech.org;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class MyDatabase_Impl extends MyDatabase {
  private volatile DHostDao _dHostDao;

  private volatile DLogDao _dLogDao;

  private volatile DMemoDao _dMemoDao;

  private volatile DMoneyDao _dMoneyDao;

  private volatile DNameDao _dNameDao;

  private volatile DUploadDao _dUploadDao;

  private volatile DVacuumDao _dVacuumDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(24) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DUpload` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stamp` INTEGER NOT NULL, `content` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DHost` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `HostAndPort` TEXT, `FailureCount` INTEGER NOT NULL, `stamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DHost_HostAndPort` ON `DHost` (`HostAndPort`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DLog` (`position` INTEGER NOT NULL, `thing` INTEGER NOT NULL, `count` INTEGER NOT NULL, `stamp` INTEGER NOT NULL, `note` TEXT, `target` INTEGER NOT NULL, PRIMARY KEY(`position`, `thing`, `count`, `stamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DName` (`id` INTEGER NOT NULL, `name` TEXT, `stamp` INTEGER NOT NULL, `stampRX` INTEGER NOT NULL, `stampTX` INTEGER NOT NULL, `stampRXTX` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DMoney` (`id` INTEGER NOT NULL, `name` TEXT, `rate` REAL NOT NULL, `timeAccess` INTEGER NOT NULL, `timeRate` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DMemo` (`uid` INTEGER NOT NULL, `content` TEXT, `stamp` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DLogSumMoney` (`thing` INTEGER NOT NULL, `SUM(count)` INTEGER NOT NULL, PRIMARY KEY(`thing`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3de38da499bf1c0a5d5255432635c847')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `DUpload`");
        _db.execSQL("DROP TABLE IF EXISTS `DHost`");
        _db.execSQL("DROP TABLE IF EXISTS `DLog`");
        _db.execSQL("DROP TABLE IF EXISTS `DName`");
        _db.execSQL("DROP TABLE IF EXISTS `DMoney`");
        _db.execSQL("DROP TABLE IF EXISTS `DMemo`");
        _db.execSQL("DROP TABLE IF EXISTS `DLogSumMoney`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDUpload = new HashMap<String, TableInfo.Column>(3);
        _columnsDUpload.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDUpload.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDUpload.put("content", new TableInfo.Column("content", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDUpload = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDUpload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDUpload = new TableInfo("DUpload", _columnsDUpload, _foreignKeysDUpload, _indicesDUpload);
        final TableInfo _existingDUpload = TableInfo.read(_db, "DUpload");
        if (! _infoDUpload.equals(_existingDUpload)) {
          return new RoomOpenHelper.ValidationResult(false, "DUpload(creek.kaishotech.org.DUpload).\n"
                  + " Expected:\n" + _infoDUpload + "\n"
                  + " Found:\n" + _existingDUpload);
        }
        final HashMap<String, TableInfo.Column> _columnsDHost = new HashMap<String, TableInfo.Column>(4);
        _columnsDHost.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDHost.put("HostAndPort", new TableInfo.Column("HostAndPort", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDHost.put("FailureCount", new TableInfo.Column("FailureCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDHost.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDHost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDHost = new HashSet<TableInfo.Index>(1);
        _indicesDHost.add(new TableInfo.Index("index_DHost_HostAndPort", true, Arrays.asList("HostAndPort")));
        final TableInfo _infoDHost = new TableInfo("DHost", _columnsDHost, _foreignKeysDHost, _indicesDHost);
        final TableInfo _existingDHost = TableInfo.read(_db, "DHost");
        if (! _infoDHost.equals(_existingDHost)) {
          return new RoomOpenHelper.ValidationResult(false, "DHost(creek.kaishotech.org.DHost).\n"
                  + " Expected:\n" + _infoDHost + "\n"
                  + " Found:\n" + _existingDHost);
        }
        final HashMap<String, TableInfo.Column> _columnsDLog = new HashMap<String, TableInfo.Column>(6);
        _columnsDLog.put("position", new TableInfo.Column("position", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDLog.put("thing", new TableInfo.Column("thing", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDLog.put("count", new TableInfo.Column("count", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDLog.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDLog.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDLog.put("target", new TableInfo.Column("target", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDLog = new TableInfo("DLog", _columnsDLog, _foreignKeysDLog, _indicesDLog);
        final TableInfo _existingDLog = TableInfo.read(_db, "DLog");
        if (! _infoDLog.equals(_existingDLog)) {
          return new RoomOpenHelper.ValidationResult(false, "DLog(creek.kaishotech.org.DLog).\n"
                  + " Expected:\n" + _infoDLog + "\n"
                  + " Found:\n" + _existingDLog);
        }
        final HashMap<String, TableInfo.Column> _columnsDName = new HashMap<String, TableInfo.Column>(6);
        _columnsDName.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDName.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDName.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDName.put("stampRX", new TableInfo.Column("stampRX", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDName.put("stampTX", new TableInfo.Column("stampTX", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDName.put("stampRXTX", new TableInfo.Column("stampRXTX", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDName = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDName = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDName = new TableInfo("DName", _columnsDName, _foreignKeysDName, _indicesDName);
        final TableInfo _existingDName = TableInfo.read(_db, "DName");
        if (! _infoDName.equals(_existingDName)) {
          return new RoomOpenHelper.ValidationResult(false, "DName(creek.kaishotech.org.DName).\n"
                  + " Expected:\n" + _infoDName + "\n"
                  + " Found:\n" + _existingDName);
        }
        final HashMap<String, TableInfo.Column> _columnsDMoney = new HashMap<String, TableInfo.Column>(5);
        _columnsDMoney.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDMoney.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDMoney.put("rate", new TableInfo.Column("rate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDMoney.put("timeAccess", new TableInfo.Column("timeAccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDMoney.put("timeRate", new TableInfo.Column("timeRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDMoney = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDMoney = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDMoney = new TableInfo("DMoney", _columnsDMoney, _foreignKeysDMoney, _indicesDMoney);
        final TableInfo _existingDMoney = TableInfo.read(_db, "DMoney");
        if (! _infoDMoney.equals(_existingDMoney)) {
          return new RoomOpenHelper.ValidationResult(false, "DMoney(creek.kaishotech.org.DMoney).\n"
                  + " Expected:\n" + _infoDMoney + "\n"
                  + " Found:\n" + _existingDMoney);
        }
        final HashMap<String, TableInfo.Column> _columnsDMemo = new HashMap<String, TableInfo.Column>(3);
        _columnsDMemo.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDMemo.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDMemo.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDMemo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDMemo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDMemo = new TableInfo("DMemo", _columnsDMemo, _foreignKeysDMemo, _indicesDMemo);
        final TableInfo _existingDMemo = TableInfo.read(_db, "DMemo");
        if (! _infoDMemo.equals(_existingDMemo)) {
          return new RoomOpenHelper.ValidationResult(false, "DMemo(creek.kaishotech.org.DMemo).\n"
                  + " Expected:\n" + _infoDMemo + "\n"
                  + " Found:\n" + _existingDMemo);
        }
        final HashMap<String, TableInfo.Column> _columnsDLogSumMoney = new HashMap<String, TableInfo.Column>(2);
        _columnsDLogSumMoney.put("thing", new TableInfo.Column("thing", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDLogSumMoney.put("SUM(count)", new TableInfo.Column("SUM(count)", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDLogSumMoney = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDLogSumMoney = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDLogSumMoney = new TableInfo("DLogSumMoney", _columnsDLogSumMoney, _foreignKeysDLogSumMoney, _indicesDLogSumMoney);
        final TableInfo _existingDLogSumMoney = TableInfo.read(_db, "DLogSumMoney");
        if (! _infoDLogSumMoney.equals(_existingDLogSumMoney)) {
          return new RoomOpenHelper.ValidationResult(false, "DLogSumMoney(creek.kaishotech.org.DLogSumMoney).\n"
                  + " Expected:\n" + _infoDLogSumMoney + "\n"
                  + " Found:\n" + _existingDLogSumMoney);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3de38da499bf1c0a5d5255432635c847", "d0ed2bae80113c6ed32b6550fff155df");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DUpload","DHost","DLog","DName","DMoney","DMemo","DLogSumMoney");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DUpload`");
      _db.execSQL("DELETE FROM `DHost`");
      _db.execSQL("DELETE FROM `DLog`");
      _db.execSQL("DELETE FROM `DName`");
      _db.execSQL("DELETE FROM `DMoney`");
      _db.execSQL("DELETE FROM `DMemo`");
      _db.execSQL("DELETE FROM `DLogSumMoney`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DUploadDao uploadBufferDao() {
    if (_dUploadDao != null) {
      return _dUploadDao;
    } else {
      synchronized(this) {
        if(_dUploadDao == null) {
          _dUploadDao = new DUploadDao_Impl(this);
        }
        return _dUploadDao;
      }
    }
  }

  @Override
  public DHostDao hostDao() {
    if (_dHostDao != null) {
      return _dHostDao;
    } else {
      synchronized(this) {
        if(_dHostDao == null) {
          _dHostDao = new DHostDao_Impl(this);
        }
        return _dHostDao;
      }
    }
  }

  @Override
  public DLogDao dLogDao() {
    if (_dLogDao != null) {
      return _dLogDao;
    } else {
      synchronized(this) {
        if(_dLogDao == null) {
          _dLogDao = new DLogDao_Impl(this);
        }
        return _dLogDao;
      }
    }
  }

  @Override
  public DNameDao dNameDao() {
    if (_dNameDao != null) {
      return _dNameDao;
    } else {
      synchronized(this) {
        if(_dNameDao == null) {
          _dNameDao = new DNameDao_Impl(this);
        }
        return _dNameDao;
      }
    }
  }

  @Override
  public DVacuumDao dVacuumDao() {
    if (_dVacuumDao != null) {
      return _dVacuumDao;
    } else {
      synchronized(this) {
        if(_dVacuumDao == null) {
          _dVacuumDao = new DVacuumDao_Impl(this);
        }
        return _dVacuumDao;
      }
    }
  }

  @Override
  public DMoneyDao dMoneyDao() {
    if (_dMoneyDao != null) {
      return _dMoneyDao;
    } else {
      synchronized(this) {
        if(_dMoneyDao == null) {
          _dMoneyDao = new DMoneyDao_Impl(this);
        }
        return _dMoneyDao;
      }
    }
  }

  @Override
  public DMemoDao dMemoDao() {
    if (_dMemoDao != null) {
      return _dMemoDao;
    } else {
      synchronized(this) {
        if(_dMemoDao == null) {
          _dMemoDao = new DMemoDao_Impl(this);
        }
        return _dMemoDao;
      }
    }
  }
}
