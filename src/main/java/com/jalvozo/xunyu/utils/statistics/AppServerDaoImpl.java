/*
 * Reads and writes rows of the appserver_info table through Room, mapping each row to an
 * AppServerInfo holding header, log_info and id. The insert and the id-list delete each run inside
 * a transaction, the two queries return at most 300 rows, and each query and update asserts it is
 * not on the main thread. Queries bind parameters into pooled RoomSQLiteQuery objects, look up
 * cursor column indexes once by name, and close the cursor and release the statement in finally.
 */
package com.jalvozo.xunyu.utils.statistics;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppServerDaoImpl implements AppServerInfoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppServerInfo> __insertAdapterOfAppServerInfo;

  public AppServerDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfAppServerInfo = new EntityInsertionAdapter<AppServerInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id;
        // any other id replaces the row already holding it. Example: id 0 adds a new row, while id
        // 7 overwrites row 7's header and log_info.
        return "INSERT OR REPLACE INTO `appserver_info` (`header`,`log_info`,`id`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, AppServerInfo entity) {
        // Null fields bind SQL NULL, which the nullable TEXT columns accept.
        if (entity.getHeader() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getHeader());
        }
        if (entity.getLogInfo() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLogInfo());
        }
        statement.bindLong(3, entity.getId());
      }
    };
  }

  @Override
  public void insert(AppServerInfo appServerInfo) {
    __db.assertNotMainThread();
    // endTransaction rolls the insert back if it throws before setTransactionSuccessful is
    // reached.
    __db.beginTransaction();
    try {
      __insertAdapterOfAppServerInfo.insert(appServerInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppServerInfo> getByHeader(String header) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM appserver_info  where header= ? limit 300", 1);
    int _argIndex = 1;
    // A null header binds NULL, and header = NULL is never true in SQL, so the list comes back
    // empty.
    if (header == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, header);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "header");
      final int _cursorIndexOfLogInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "log_info");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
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
        // The id is set after construction and read without a null check because the column is NOT
        // NULL.
        final AppServerInfo _item = new AppServerInfo(_tmpHeader,_tmpLogInfo);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AppServerInfo> getAll() {
    // group by header yields one row per distinct header, with null headers forming one group;
    // which row of each group supplies log_info and id is left to SQLite.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM appserver_info group by header limit 300", 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "header");
      final int _cursorIndexOfLogInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "log_info");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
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
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(List<Long> ids) {
    __db.assertNotMainThread();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM appserver_info where id in (");
    // One placeholder per list element, so three ids give "in (?,?,?)" bound at indexes 1 to 3 in
    // list order; a null element binds NULL and matches no row.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // An empty list means this DAO needs no type converters.
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }
}
