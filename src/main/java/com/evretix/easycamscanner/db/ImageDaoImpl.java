/*
 * Reads and writes the images table, which stores page images under a numeric id and groups them
 * by docNumber. delete, update and insert each pass an Image to one of three adapters built in the
 * constructor, inside its own transaction. deleteByDocNumber reuses one shared prepared statement
 * to remove every page of a document at once. The two queries look up an id by file path and list
 * a document's Images in page order.
 */
package com.evretix.easycamscanner.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class ImageDaoImpl implements ImageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Image> __insertionAdapterOfImage;

  private final EntityDeletionOrUpdateAdapter<Image> __deletionAdapterOfImage;

  private final EntityDeletionOrUpdateAdapter<Image> __updateAdapterOfImage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByDocNumber;

  public ImageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImage = new EntityInsertionAdapter<Image>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes NULL for an id of 0, which is the value the default constructor
        // gives. Such a row does not carry a literal 0 id. Any other id is written as given, and
        // OR REPLACE overwrites a row it clashes with on a unique key.
        return "INSERT OR REPLACE INTO `images` (`id`,`docNumber`,`filePath`,`pageNo`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Image value) {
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
        statement.bindLong(4, value.getPageNo());
      }
    };
    this.__deletionAdapterOfImage = new EntityDeletionOrUpdateAdapter<Image>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `images` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Image value) {
        // Only the id is bound, so two Images with the same id delete the same row whatever their
        // other fields hold.
        statement.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfImage = new EntityDeletionOrUpdateAdapter<Image>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, if the new values clash with another row on a unique constraint, that
        // other row is deleted and this update goes ahead.
        return "UPDATE OR REPLACE `images` SET `id` = ?,`docNumber` = ?,`filePath` = ?,`pageNo` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Image value) {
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
        statement.bindLong(4, value.getPageNo());
        // Placeholder 5 is the WHERE key, bound from the same id as column 1, so an update never
        // changes the id itself.
        statement.bindLong(5, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByDocNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM images WHERE docNumber = ?";
        return _query;
      }
    };
  }

  @Override
  public void delete(Image image) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfImage.handle(image);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Image image) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfImage.handle(image);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Image image) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfImage.insert(image);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long getIdByFilePath(final String filePath) {
    // Only the id column is selected, so its value sits at cursor index 0. LIMIT 1 keeps one row
    // when several share a path.
    final String _sql = "SELECT id FROM images where images.filePath = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (filePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // No matching row returns 0 instead of null or an exception.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Image> getImagesByDocNumber(final String docNumber) {
    // Pages come back in ascending pageNo. Rows with equal pageNo have no fixed order among
    // themselves.
    final String _sql = "SELECT * FROM images WHERE images.docNumber = ? ORDER BY pageNo ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null docNumber binds NULL and matches no row, which gives an empty list.
    if (docNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docNumber);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "docNumber");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfPageNo = CursorUtil.getColumnIndexOrThrow(_cursor, "pageNo");
      final List<Image> _result = new ArrayList<Image>(_cursor.getCount());
      // Each row becomes a new Image. A NULL docNumber or filePath in a row would make the Image
      // constructor throw.
      while(_cursor.moveToNext()) {
        final Image _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDocNumber;
        _tmpDocNumber = _cursor.getString(_cursorIndexOfDocNumber);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final int _tmpPageNo;
        _tmpPageNo = _cursor.getInt(_cursorIndexOfPageNo);
        _item = new Image(_tmpId,_tmpDocNumber,_tmpFilePath,_tmpPageNo);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByDocNumber(final String docNumber) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound outside the try. It is handed back to the shared holder in the
    // finally block, after endTransaction(), even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDocNumber.acquire();
    int _argIndex = 1;
    if (docNumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, docNumber);
    }
    __db.beginTransaction();
    try {
      // All pages of the document go in one statement. The count of deleted rows is discarded, so
      // an unknown docNumber is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByDocNumber.release(_stmt);
    }
  }
}
