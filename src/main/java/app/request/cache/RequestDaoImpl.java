/*
 * Implements RequestDao over a RoomDatabase by binding entity fields to SQL on the cache_request
 * table. The constructor prepares reusable adapters and statements for insert, delete by _id,
 * full-row update by _id and the expiry update. Each write method runs its step inside a database
 * transaction that is committed only if no exception escapes, so a failing batch leaves the table
 * unchanged. The two read methods bind their arguments into a pooled RoomSQLiteQuery, map each
 * cursor row to a new RequestEntity, and release the cursor and query whether or not mapping
 * succeeds.
 */
package app.request.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melvetor.bg.helper.network.cache.database.RequestEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RequestDaoImpl implements RequestDao {
  // Database that every adapter and query runs against; all transactions begin and end on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RequestEntity> __insertionAdapterOfRequestEntity;

  private final EntityDeletionOrUpdateAdapter<RequestEntity> __deletionAdapterOfRequestEntity;

  private final EntityDeletionOrUpdateAdapter<RequestEntity> __updateAdapterOfRequestEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTime;

  private final SharedSQLiteStatement __preparedStmtOfExpire;

  public RequestDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRequestEntity = new EntityInsertionAdapter<RequestEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an _id of 0 into NULL, so such an entity is inserted with a NULL key rather
        // than 0. OR ABORT makes a constraint conflict throw, which skips setTransactionSuccessful
        // in insert and rolls the insert back.
        return "INSERT OR ABORT INTO `cache_request` (`_id`,`url`,`header`,`body`,`requestTime`,`bizType`,`post`,`onlyCacheFailed`,`autoRequest`,`updateTime`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RequestEntity value) {
        // Placeholders 1 to 11 follow the column list order in the SQL; changing one without the
        // other shifts every later value into the wrong column.
        stmt.bindLong(1, value._id);
        // Nullable text columns bind SQL NULL instead of passing a null String to bindString.
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.header == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.header);
        }
        if (value.body == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.body);
        }
        stmt.bindLong(5, value.requestTime);
        if (value.bizType == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.bizType);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0; the read methods turn any nonzero value back into true.
        _tmp = value.post ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.onlyCacheFailed ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.autoRequest ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        stmt.bindLong(10, value.updateTime);
        stmt.bindLong(11, value.status);
      }
    };
    this.__deletionAdapterOfRequestEntity = new EntityDeletionOrUpdateAdapter<RequestEntity>(__db) {
      @Override
      public String createQuery() {
        // Only _id finds the row, so the entity's other fields play no part in deletion; an id
        // that matches no row deletes nothing and raises no error.
        return "DELETE FROM `cache_request` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RequestEntity value) {
        stmt.bindLong(1, value._id);
      }
    };
    this.__updateAdapterOfRequestEntity = new EntityDeletionOrUpdateAdapter<RequestEntity>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column, _id included, of the row whose current _id is bound to the
        // twelfth placeholder; an entity with no matching row changes nothing.
        return "UPDATE OR ABORT `cache_request` SET `_id` = ?,`url` = ?,`header` = ?,`body` = ?,`requestTime` = ?,`bizType` = ?,`post` = ?,`onlyCacheFailed` = ?,`autoRequest` = ?,`updateTime` = ?,`status` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RequestEntity value) {
        stmt.bindLong(1, value._id);
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.header == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.header);
        }
        if (value.body == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.body);
        }
        stmt.bindLong(5, value.requestTime);
        if (value.bizType == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.bizType);
        }
        final int _tmp;
        _tmp = value.post ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.onlyCacheFailed ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.autoRequest ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        stmt.bindLong(10, value.updateTime);
        stmt.bindLong(11, value.status);
        // Same value as placeholder 1, here for the WHERE clause, so the row keeps its key.
        stmt.bindLong(12, value._id);
      }
    };
    this.__preparedStmtOfUpdateTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "Update cache_request Set updateTime=?,status = ?  where _id=?";
        return _query;
      }
    };
    this.__preparedStmtOfExpire = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same SQL as the markExpired query on RequestDao, with positional placeholders;
        // currentTime fills both the first and the second.
        final String _query = "Update cache_request SET status = 0,updateTime=? WHERE (?-updateTime)>?";
        return _query;
      }
    };
  }

  @Override
  public void insert(RequestEntity entity) {
    // Insert, update and delete share one pattern: refuse to run inside a suspending transaction,
    // open a transaction, run the adapter, mark success, and end the transaction in finally so
    // that an exception rolls the change back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRequestEntity.insert(entity);
      // Reached only when the adapter did not throw; without this call, endTransaction discards
      // the insert.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(RequestEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this one entity; the changed-row count it returns is dropped.
      __updateAdapterOfRequestEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(RequestEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfRequestEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteList(List<RequestEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity in the list is deleted in turn within this single transaction, so one failure
      // undoes every earlier deletion in the same call.
      __deletionAdapterOfRequestEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateList(List<RequestEntity> entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As in deleteList, all updates in the list commit together or not at all.
      __updateAdapterOfRequestEntity.handleMultiple(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markExpired(long currentTime, long compareTime) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired here and handed back in finally through release, so the
    // next call can acquire it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfExpire.acquire();
    int _argIndex = 1;
    // currentTime is bound twice because the SQL uses it both as the new updateTime and in the age
    // test. Example: with currentTime 10000 and compareTime 3000, a row updated at 6000 is 4000
    // old, which is over 3000, so it gets status 0 and updateTime 10000. A row updated at 8000 is
    // 2000 old and is left as it is.
    _stmt.bindLong(_argIndex, currentTime);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, currentTime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, compareTime);
    // Binding happens before the transaction opens; the update runs inside it, and the number of
    // changed rows is not returned to the caller.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfExpire.release(_stmt);
    }
  }

  @Override
  public List<RequestEntity> getPendingByBizType(String bizType, long requestTime) {
    // Same SQL as the @Query on RequestDao; the 2 given to acquire is its number of placeholders.
    final String _sql = "SELECT * from cache_request WHERE status = 0 AND bizType = ? AND requestTime >= ? LiMIT 10000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null bizType binds SQL NULL, and bizType = NULL is never true in SQL, so a null argument
    // returns an empty list.
    if (bizType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bizType);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, requestTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop; a missing column throws before any
      // row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "header");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfRequestTime = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTime");
      final int _cursorIndexOfBizType = CursorUtil.getColumnIndexOrThrow(_cursor, "bizType");
      final int _cursorIndexOfPost = CursorUtil.getColumnIndexOrThrow(_cursor, "post");
      final int _cursorIndexOfOnlyCacheFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "onlyCacheFailed");
      final int _cursorIndexOfAutoRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "autoRequest");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Presized to the row count, which the LIMIT keeps at or below 10000; no match gives an
      // empty list, never null.
      final List<RequestEntity> _result = new ArrayList<RequestEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RequestEntity _item;
        _item = new RequestEntity();
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfId);
        _item._id = _tmp;
        // Each nullable text column is checked with isNull first, so a NULL in the table becomes
        // null in the entity.
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfHeader)) {
          _item.header = null;
        } else {
          _item.header = _cursor.getString(_cursorIndexOfHeader);
        }
        if (_cursor.isNull(_cursorIndexOfBody)) {
          _item.body = null;
        } else {
          _item.body = _cursor.getString(_cursorIndexOfBody);
        }
        _item.requestTime = _cursor.getLong(_cursorIndexOfRequestTime);
        if (_cursor.isNull(_cursorIndexOfBizType)) {
          _item.bizType = null;
        } else {
          _item.bizType = _cursor.getString(_cursorIndexOfBizType);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPost);
        // Any nonzero stored value reads back as true, matching the 1 or 0 written by the insert
        // and update adapters.
        _item.post = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfOnlyCacheFailed);
        _item.onlyCacheFailed = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAutoRequest);
        _item.autoRequest = _tmp_3 != 0;
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query run even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RequestEntity> getPendingAutoRequests(long requestTime) {
    // Unlike getPendingByBizType, bizType plays no part here; besides status 0 and requestTime at
    // or after the argument, rows need autoRequest = 1.
    final String _sql = "SELECT * from cache_request WHERE status = 0 AND requestTime >= ? AND autoRequest = 1 LiMIT 10000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, requestTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "header");
      final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
      final int _cursorIndexOfRequestTime = CursorUtil.getColumnIndexOrThrow(_cursor, "requestTime");
      final int _cursorIndexOfBizType = CursorUtil.getColumnIndexOrThrow(_cursor, "bizType");
      final int _cursorIndexOfPost = CursorUtil.getColumnIndexOrThrow(_cursor, "post");
      final int _cursorIndexOfOnlyCacheFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "onlyCacheFailed");
      final int _cursorIndexOfAutoRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "autoRequest");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Row mapping below matches getPendingByBizType field for field.
      final List<RequestEntity> _result = new ArrayList<RequestEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RequestEntity _item;
        _item = new RequestEntity();
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfId);
        _item._id = _tmp;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _item.url = null;
        } else {
          _item.url = _cursor.getString(_cursorIndexOfUrl);
        }
        if (_cursor.isNull(_cursorIndexOfHeader)) {
          _item.header = null;
        } else {
          _item.header = _cursor.getString(_cursorIndexOfHeader);
        }
        if (_cursor.isNull(_cursorIndexOfBody)) {
          _item.body = null;
        } else {
          _item.body = _cursor.getString(_cursorIndexOfBody);
        }
        _item.requestTime = _cursor.getLong(_cursorIndexOfRequestTime);
        if (_cursor.isNull(_cursorIndexOfBizType)) {
          _item.bizType = null;
        } else {
          _item.bizType = _cursor.getString(_cursorIndexOfBizType);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPost);
        _item.post = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfOnlyCacheFailed);
        _item.onlyCacheFailed = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAutoRequest);
        _item.autoRequest = _tmp_3 != 0;
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No converter classes are needed, because every column maps directly to a String, long, int or
  // boolean field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
