package com.jalvozo.xunyu.utils.statistics;

import androidx.room.a0;
import androidx.room.e0;
import androidx.room.n0;
import androidx.room.u0.c_2;

import c.r.a.g;
import c.r.a.h;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database holding one table, appserver_info, with a header, a log body and an autoincrement id.
 */
public final class AppServerDatabase_Impl extends AppServerDatabase {
  private volatile AppServerInfoDao appServerDao;

  @Override
  protected h f(a0 configuration) {
    final n0 _openCallback = new n0(configuration, new n0.a(2) {
      @Override
      public void a(g db) {
        // These columns must match the expected table built in g(), or validation reports a
        // mismatch.
        db.r("CREATE TABLE IF NOT EXISTS `appserver_info` (`header` TEXT, `log_info` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.r("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored in row 42 must equal the first hash passed to the open callback below;
        // changing only one makes them disagree.
        db.r("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7476350bedf3c75fbeea920ec934a850')");
      }

      @Override
      public void b(g db) {
        // Drops the only table before the registered callbacks run, so they see the database
        // without it.
        db.r("DROP TABLE IF EXISTS `appserver_info`");
        if (AppServerDatabase_Impl.this.f != null) {
          int _size = AppServerDatabase_Impl.this.f.size();
          for (int _i = 0; _i < _size; _i++) {
            AppServerDatabase_Impl.this.f.get(_i).b(db);
          }
        }
      }

      @Override
      protected void c(g db) {
        if (AppServerDatabase_Impl.this.f != null) {
          int _size = AppServerDatabase_Impl.this.f.size();
          for (int _i = 0; _i < _size; _i++) {
            AppServerDatabase_Impl.this.f.get(_i).a(db);
          }
        }
      }

      @Override
      public void d(g db) {
        // The open database is stored before the callbacks run, so they can use this instance.
        AppServerDatabase_Impl.this.a_5 = db;
        AppServerDatabase_Impl.this.r(db);
        if (AppServerDatabase_Impl.this.f != null) {
          int _size = AppServerDatabase_Impl.this.f.size();
          for (int _i = 0; _i < _size; _i++) {
            AppServerDatabase_Impl.this.f.get(_i).c(db);
          }
        }
      }

      @Override
      public void e(g db) {
      }

      @Override
      public void f(g db) {
        c_2.a(db);
      }

      @Override
      protected n0.b g(g db) {
        // Expected schema: header and log_info are nullable TEXT, id is a non-null INTEGER at
        // primary-key position 1; no foreign keys or indices.
        final HashMap<String, androidx.room.u0.g.a> _columnsAppserverInfo = new HashMap<String, androidx.room.u0.g.a>(3);
        _columnsAppserverInfo.put("header", new androidx.room.u0.g.a("header", "TEXT", false, 0, null, 1));
        _columnsAppserverInfo.put("log_info", new androidx.room.u0.g.a("log_info", "TEXT", false, 0, null, 1));
        _columnsAppserverInfo.put("id", new androidx.room.u0.g.a("id", "INTEGER", true, 1, null, 1));
        final HashSet<androidx.room.u0.g.b> _foreignKeysAppserverInfo = new HashSet<androidx.room.u0.g.b>(0);
        final HashSet<androidx.room.u0.g.d_2> _indicesAppserverInfo = new HashSet<androidx.room.u0.g.d_2>(0);
        final androidx.room.u0.g _infoAppserverInfo = new androidx.room.u0.g("appserver_info", _columnsAppserverInfo, _foreignKeysAppserverInfo, _indicesAppserverInfo);
        final androidx.room.u0.g _existingAppserverInfo = androidx.room.u0.g.a(db, "appserver_info");
        // On mismatch the message includes both the expected and the found table, to show which
        // column differs.
        if (! _infoAppserverInfo.equals(_existingAppserverInfo)) {
          return new n0.b(false, "appserver_info(com.jalvozo.xunyu.utils.statistics.AppServerInfo).\n"
                  + " Expected:\n" + _infoAppserverInfo + "\n"
                  + " Found:\n" + _existingAppserverInfo);
        }
        return new n0.b(true, null);
      }
    }, "7476350bedf3c75fbeea920ec934a850", "a7409499290524aeda25f102e0ff61a0");
    final h.b.a _sqliteConfig = h.b.a(configuration.b);
    _sqliteConfig.c(configuration.c);
    _sqliteConfig.b(_openCallback);
    final h _helper = configuration.a.a(_sqliteConfig.a());
    return _helper;
  }

  @Override
  protected e0 e() {
    // No shadow tables or views; only appserver_info is tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new e0(this, _shadowTablesMap, _viewTables, "appserver_info");
  }

  @Override
  public AppServerInfoDao getAppServerInfoDao() {
    // Double-checked lazy creation; the volatile field keeps a single DAO instance per database.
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
  public List<androidx.room.t0.b> h(
      Map<Class<? extends androidx.room.t0.a>, androidx.room.t0.a> autoMigrationSpecs) {
    // No auto-migrations are declared.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends androidx.room.t0.a>> l() {
    return new HashSet<Class<? extends androidx.room.t0.a>>();
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> m() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no type converters, since getDependencies returns an empty list.
    _typeConvertersMap.put(AppServerInfoDao.class, AppServerDaoImpl.getDependencies());
    return _typeConvertersMap;
  }
}
