package com.jalvozo.xunyu.utils.statistics;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.c0;
import androidx.room.o0;
import androidx.room.u0.b;
import androidx.room.u0.c_2;
import androidx.room.u0.f;

import c.r.a.k;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppServerDaoImpl implements AppServerInfoDao {
  private final RoomDatabase __db;

  private final c0<AppServerInfo> __insertAdapterOfAppServerInfo;

  public AppServerDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAppServerInfo = new c0<AppServerInfo>(__db) {
      @Override
      public String d() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new autoincrement id; a
        // nonzero id that already exists replaces that row.
        return "INSERT OR REPLACE INTO `appserver_info` (`header`,`log_info`,`id`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void g(k statement, AppServerInfo entity) {
        // Null header or log text is bound as SQL NULL; the id is always bound, so 0 marks a new
        // row.
        if (entity.getHeader() == null) {
          statement.z0(1);
        } else {
          statement.b(1, entity.getHeader());
        }
        if (entity.getLogInfo() == null) {
          statement.z0(2);
        } else {
          statement.b(2, entity.getLogInfo());
        }
        statement.K(3, entity.getId());
      }
    };
  }

  @Override
  public void insert(AppServerInfo appServerInfo) {
    __db.b();
    __db.c();
    try {
      __insertAdapterOfAppServerInfo.h(appServerInfo);
      __db.A();
    } finally {
      __db.g();
    }
  }

  @Override
  public List<AppServerInfo> getByHeader(String header) {
    // A null header binds NULL, and "header = NULL" matches no row in SQL, so a null header always
    // gives an empty list. Returns at most 300 rows in no specified order.
    final o0 _statement = o0.e("SELECT * FROM appserver_info  where header= ? limit 300", 1);
    int _argIndex = 1;
    if (header == null) {
      _statement.z0(_argIndex);
    } else {
      _statement.b(_argIndex, header);
    }
    __db.b();
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfHeader = b.e(_cursor, "header");
      final int _cursorIndexOfLogInfo = b.e(_cursor, "log_info");
      final int _cursorIndexOfId = b.e(_cursor, "id");
      final List<AppServerInfo> _result = new ArrayList<AppServerInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpHeader;
        if (_cursor.isNull(_cursorIndexOfHeader)) {
          _tmpHeader = null;
        } else {
          _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
        }
        final String _tmpLogInfo;
        if (_cursor.isNull(_cursorIndexOfLogInfo)) {
          _tmpLogInfo = null;
        } else {
          _tmpLogInfo = _cursor.getString(_cursorIndexOfLogInfo);
        }
        final AppServerInfo _item = new AppServerInfo(_tmpHeader,_tmpLogInfo);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // The id is set after construction because the constructor takes only header and log text.
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed even if reading a row throws.
      _cursor.close();
      _statement.k();
    }
  }

  @Override
  public List<AppServerInfo> getAll() {
    // One row per distinct header, at most 300; SQLite takes log_info and id from some row of each
    // group, not a chosen one. All NULL headers form a single group.
    final o0 _statement = o0.e("SELECT * FROM appserver_info group by header limit 300", 0);
    __db.b();
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfHeader = b.e(_cursor, "header");
      final int _cursorIndexOfLogInfo = b.e(_cursor, "log_info");
      final int _cursorIndexOfId = b.e(_cursor, "id");
      final List<AppServerInfo> _result = new ArrayList<AppServerInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpHeader;
        if (_cursor.isNull(_cursorIndexOfHeader)) {
          _tmpHeader = null;
        } else {
          _tmpHeader = _cursor.getString(_cursorIndexOfHeader);
        }
        final String _tmpLogInfo;
        if (_cursor.isNull(_cursorIndexOfLogInfo)) {
          _tmpLogInfo = null;
        } else {
          _tmpLogInfo = _cursor.getString(_cursorIndexOfLogInfo);
        }
        final AppServerInfo _item = new AppServerInfo(_tmpHeader,_tmpLogInfo);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.k();
    }
  }

  @Override
  public void deleteByIds(List<Long> ids) {
    __db.b();
    final StringBuilder _stringBuilder = f.b();
    _stringBuilder.append("DELETE FROM appserver_info where id in (");
    // ids must not be null; one argument is bound per entry, from index 1 in list order.
    final int _inputSize = ids.size();
    f.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final k _stmt = __db.d(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        // A null entry binds NULL, which IN never matches, so it deletes nothing.
        _stmt.z0(_argIndex);
      } else {
        _stmt.K(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.c();
    try {
      _stmt.t();
      __db.A();
    } finally {
      __db.g();
    }
  }

  // Returns an empty list because this DAO depends on no type converters.
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
