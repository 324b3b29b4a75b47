/*
 * Stores Signature rows in the signature table and lists them. insert writes through an adapter
 * inside its own transaction. getAllSignatures loads the whole table at once, with no paging, into
 * a list sorted by timestamp with the newest first.
 */
package com.evretix.easycamscanner.db;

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

public final class SignatureDaoImpl implements SignatureDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Signature> __insertionAdapterOfSignature;

  public SignatureDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSignature = new EntityInsertionAdapter<Signature>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an imageId of 0, the default from the Signature constructor, into NULL. OR
        // REPLACE drops any row this one clashes with on a unique key.
        return "INSERT OR REPLACE INTO `signature` (`imageId`,`filePath`,`timestamp`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Signature value) {
        statement.bindLong(1, value.getImageId());
        if (value.getFilePath() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getFilePath());
        }
        statement.bindLong(3, value.getTimestamp());
      }
    };
    // Built but never kept or used by this DAO.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM signature";
        return _query;
      }
    };
  }

  @Override
  public void insert(Signature signature) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSignature.insert(signature);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Signature> getAllSignatures() {
    // The query takes no arguments, so the pooled query is acquired with zero slots.
    final String _sql = "SELECT * FROM signature ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "imageId");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // An empty table gives an empty list, not null.
      final List<Signature> _result = new ArrayList<Signature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Signature _item;
        final long _tmpImageId;
        _tmpImageId = _cursor.getLong(_cursorIndexOfImageId);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        // Each row is rebuilt with its stored timestamp, so the current time is never used here. A
        // NULL filePath would make the constructor throw.
        _item = new Signature(_tmpImageId,_tmpFilePath,_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first and the query then goes back to the pool, whether reading
      // succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
