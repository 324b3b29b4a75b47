/*
 * Writes rows to the original_images table, each in its own transaction, and reads back the file
 * path stored for a given savedImageId.
 */
package com.evretix.easycamscanner.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class OriginalImageDaoImpl implements OriginalImageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OriginalImage> __insertionAdapterOfOriginalImage;

  public OriginalImageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOriginalImage = new EntityInsertionAdapter<OriginalImage>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 is sent as NULL through nullif, so an OriginalImage made with the default id
        // does not store a literal 0. OR REPLACE swaps out any row this one clashes with on a
        // unique key.
        return "INSERT OR REPLACE INTO `original_images` (`id`,`docNumber`,`filePath`,`savedImageId`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, OriginalImage value) {
        statement.bindLong(1, value.getId());
        if (value.getDocNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getDocNumber());
        }
        if (value.getFilePath() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getFilePath());
        }
        statement.bindLong(4, value.getSavedImageId());
      }
    };
  }

  @Override
  public void insert(OriginalImage originalImage) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOriginalImage.insert(originalImage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public String getFilePathBySavedImageId(final long savedImageId) {
    // Only filePath is selected, so it sits at cursor index 0. There is no ORDER BY, so when
    // several rows share a savedImageId, LIMIT 1 returns whichever the database yields first.
    final String _sql = "SELECT filePath FROM original_images WHERE original_images.savedImageId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, savedImageId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        // When no row matches, the result is null, and callers must handle that case.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
