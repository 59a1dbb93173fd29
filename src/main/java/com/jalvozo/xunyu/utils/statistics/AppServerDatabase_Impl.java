/*
 * Builds and checks the SQLite file behind AppServerDatabase for Room. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, validates and reports open events for the single
 * appserver_info table at schema version 2, together with room_master_table, which stores the
 * schema identity string. Once open, the invalidation tracker watches appserver_info, and
 * getAppServerInfoDao hands out one shared AppServerDaoImpl bound to this database. The CREATE
 * statement, the validation expectations and the column names the DAO reads must stay in step.
 */
package com.jalvozo.xunyu.utils.statistics;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppServerDatabase_Impl extends AppServerDatabase {
  private volatile AppServerInfoDao appServerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version; the two strings passed after the delegate are the identity hashes
    // RoomOpenHelper checks against room_master_table when it opens an existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // These columns must match the expected table built in onValidateSchema(), or validation reports a
        // mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `appserver_info` (`header` TEXT, `log_info` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The string stored here must equal the first hash passed to RoomOpenHelper, or opening
        // reports an identity mismatch.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7476350bedf3c75fbeea920ec934a850')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only appserver_info is dropped; room_master_table remains and its row is rewritten when
        // the tables are created again. Registered callbacks then hear onDestructiveMigration.
        db.execSQL("DROP TABLE IF EXISTS `appserver_info`");
        if (AppServerDatabase_Impl.this.mCallbacks != null) {
          int _size = AppServerDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppServerDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (AppServerDatabase_Impl.this.mCallbacks != null) {
          int _size = AppServerDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppServerDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set and the invalidation tracker initialized before user callbacks run, so
        // those callbacks can already use this database.
        AppServerDatabase_Impl.this.mDatabase = db;
        AppServerDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppServerDatabase_Impl.this.mCallbacks != null) {
          int _size = AppServerDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppServerDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsAppserverInfo = new HashMap<String, androidx.room.util.TableInfo.Column>(3);
        // Column arguments are name, declared type, not-null flag, primary-key position, default
        // value and source flag; only id is not null and is the first primary-key column.
        _columnsAppserverInfo.put("header", new androidx.room.util.TableInfo.Column("header", "TEXT", false, 0, null, 1));
        _columnsAppserverInfo.put("log_info", new androidx.room.util.TableInfo.Column("log_info", "TEXT", false, 0, null, 1));
        _columnsAppserverInfo.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysAppserverInfo = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesAppserverInfo = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoAppserverInfo = new androidx.room.util.TableInfo("appserver_info", _columnsAppserverInfo, _foreignKeysAppserverInfo, _indicesAppserverInfo);
        // read describes the live table, so an extra column, a changed type or a missing table
        // makes equals fail, and the message lists both definitions.
        final androidx.room.util.TableInfo _existingAppserverInfo = androidx.room.util.TableInfo.read(db, "appserver_info");
        if (! _infoAppserverInfo.equals(_existingAppserverInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "appserver_info(com.jalvozo.xunyu.utils.statistics.AppServerInfo).\n"
                  + " Expected:\n" + _infoAppserverInfo + "\n"
                  + " Found:\n" + _existingAppserverInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7476350bedf3c75fbeea920ec934a850", "a7409499290524aeda25f102e0ff61a0");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfig.name(configuration.name);
    _sqliteConfig.callback(_openCallback);
    // The factory from the builder configuration opens the file named configuration.name with this
    // callback attached.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The shadow table and view maps are empty, so only writes to appserver_info notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "appserver_info");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // Rows are deleted rather than the table dropped, so the schema stays and AUTOINCREMENT keeps
    // counting up from the last id issued.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `appserver_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public AppServerInfoDao getAppServerInfoDao() {
    // The volatile field lets a caller that skips the lock still see a fully built DAO; the second
    // null check inside the lock stops two threads from each creating one.
    if (appServerDao != null) {
      return appServerDao;
    } else {
      synchronized(this) {
        if(appServerDao == null) {
          appServerDao = new AppServerDaoImpl(this);
        }
        return appServerDao;
      }
    }
  }

  @Override
  public List<androidx.room.migration.Migration> getAutoMigrations(
      Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
    // No auto migrations are declared, so this list and the required spec set are both empty.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO interface to its converter dependencies, an empty list here.
    _typeConvertersMap.put(AppServerInfoDao.class, AppServerDaoImpl.getDependencies());
    return _typeConvertersMap;
  }
}
