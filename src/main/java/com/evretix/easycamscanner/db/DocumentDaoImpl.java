/*
 * Reads and writes rows of the document table. The constructor builds three statement adapters
 * over the shared RoomDatabase, one each for insert, delete and update. Each write method hands
 * its Document to one of them inside its own transaction. getDocument reads a single row by
 * docNumber. getDocuments and searchDocuments return paging factories whose data sources run their
 * query ordered by modifiedTimestamp, newest first, and turn each cursor page into Document
 * objects. The order in which each bind method fills placeholders must match the column order
 * written in its SQL string.
 */
package com.evretix.easycamscanner.db;

import android.database.Cursor;

import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the document table. Every write below runs between beginTransaction() and a finally
 * block, so endTransaction() is reached even when the statement throws, while
 * setTransactionSuccessful() is reached only on a normal return.
 */
public final class DocumentDaoImpl implements DocumentDao {
  /**
   * Shared database handle. Every query, transaction and adapter in this DAO goes through it.
   */
  private final RoomDatabase __db;

  /**
   * Writes one Document with INSERT OR REPLACE. A row that clashes with an existing one on a
   * unique key replaces it instead of failing.
   */
  private final EntityInsertionAdapter<Document> __insertionAdapterOfDocument;

  /**
   * Finds the row to delete by the Document's docNumber alone, so the argument's other fields play
   * no part.
   */
  private final EntityDeletionOrUpdateAdapter<Document> __deletionAdapterOfDocument;

  /**
   * Rewrites all six columns of the row found by the Document's own docNumber.
   */
  private final EntityDeletionOrUpdateAdapter<Document> __updateAdapterOfDocument;

  public DocumentDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDocument = new EntityInsertionAdapter<Document>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 6 follow the column list in order, and bind() below fills them in that
        // same order.
        return "INSERT OR REPLACE INTO `document` (`docNumber`,`docName`,`timeStamp`,`modifiedTimestamp`,`latestImagePath`,`pageNumber`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Document value) {
        // String fields may be null and are bound as SQL NULL. The two timestamps and pageNumber
        // are primitives, so they are always bound as numbers.
        if (value.getDocNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getDocNumber());
        }
        if (value.getDocName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getDocName());
        }
        statement.bindLong(3, value.getTimeStamp());
        statement.bindLong(4, value.getModifiedTimestamp());
        if (value.getLatestImagePath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getLatestImagePath());
        }
        statement.bindLong(6, value.getPageNumber());
      }
    };
    this.__deletionAdapterOfDocument = new EntityDeletionOrUpdateAdapter<Document>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `document` WHERE `docNumber` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Document value) {
        if (value.getDocNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getDocNumber());
        }
      }
    };
    this.__updateAdapterOfDocument = new EntityDeletionOrUpdateAdapter<Document>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation fails the statement and throws. The surrounding
        // transaction then ends without being marked successful.
        return "UPDATE OR ABORT `document` SET `docNumber` = ?,`docName` = ?,`timeStamp` = ?,`modifiedTimestamp` = ?,`latestImagePath` = ?,`pageNumber` = ? WHERE `docNumber` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Document value) {
        if (value.getDocNumber() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getDocNumber());
        }
        if (value.getDocName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getDocName());
        }
        statement.bindLong(3, value.getTimeStamp());
        statement.bindLong(4, value.getModifiedTimestamp());
        if (value.getLatestImagePath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getLatestImagePath());
        }
        statement.bindLong(6, value.getPageNumber());
        // Placeholder 7 is the WHERE key, bound from the same docNumber as column 1. This update
        // therefore changes every column except the key itself, because the row is looked up by
        // the value being written.
        if (value.getDocNumber() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getDocNumber());
        }
      }
    };
    // Built but never kept or used by this DAO.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM document WHERE docNumber = ?";
        return _query;
      }
    };
  }

  @Override
  public void deleteDocument(Document document) {
    // Fails fast when called inside a suspending transaction, before a blocking transaction is
    // opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() reports how many rows were affected, but that count is dropped here. Deleting a
      // document that is not stored is a silent no-op.
      __deletionAdapterOfDocument.handle(document);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDocument(Document document) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A Document whose docNumber matches no row updates zero rows, and no error is raised.
      __updateAdapterOfDocument.handle(document);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertDocument(Document document) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDocument.insert(document);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Document getDocument(final String docNumber) {
    final String _sql = "SELECT * FROM document WHERE docNumber = ?";
    // Borrows a pooled query object with one argument slot. It goes back to the pool in the
    // finally block and must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null docNumber binds NULL. Since NULL = NULL is not true in SQL, the lookup then finds
    // nothing and the method returns null.
    if (docNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docNumber);
    }
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor into memory, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before any row is read. A result missing one
      // of these columns throws here instead of producing a partial Document.
      final int _cursorIndexOfDocNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "docNumber");
      final int _cursorIndexOfDocName = CursorUtil.getColumnIndexOrThrow(_cursor, "docName");
      final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
      final int _cursorIndexOfModifiedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedTimestamp");
      final int _cursorIndexOfLatestImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "latestImagePath");
      final int _cursorIndexOfPageNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageNumber");
      final Document _result;
      // Only the first row is used. An empty result returns null rather than throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpDocNumber;
        _tmpDocNumber = _cursor.getString(_cursorIndexOfDocNumber);
        final String _tmpDocName;
        _tmpDocName = _cursor.getString(_cursorIndexOfDocName);
        final long _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        final long _tmpModifiedTimestamp;
        _tmpModifiedTimestamp = _cursor.getLong(_cursorIndexOfModifiedTimestamp);
        final String _tmpLatestImagePath;
        _tmpLatestImagePath = _cursor.getString(_cursorIndexOfLatestImagePath);
        final int _tmpPageNumber;
        _tmpPageNumber = _cursor.getInt(_cursorIndexOfPageNumber);
        _result = new Document(_tmpDocNumber,_tmpDocName,_tmpTimeStamp,_tmpModifiedTimestamp,_tmpLatestImagePath,_tmpPageNumber);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool, on both the normal and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DataSource.Factory<Integer, Document> getDocuments() {
    final String _sql = "SELECT * FROM document ORDER BY modifiedTimestamp DESC";
    // The query is acquired once per call, outside create(). Every data source this factory makes
    // therefore shares this one statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, Document>() {
      @Override
      public LimitOffsetDataSource<Document> create() {
        // The data source runs the query in LIMIT/OFFSET pages and watches the document table. A
        // write to that table invalidates it, and paging then asks this factory for a fresh one.
        return new LimitOffsetDataSource<Document>(__db, _statement, false, "document") {
          @Override
          protected List<Document> convertRows(Cursor cursor) {
            final int _cursorIndexOfDocNumber = CursorUtil.getColumnIndexOrThrow(cursor, "docNumber");
            final int _cursorIndexOfDocName = CursorUtil.getColumnIndexOrThrow(cursor, "docName");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "timeStamp");
            final int _cursorIndexOfModifiedTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "modifiedTimestamp");
            final int _cursorIndexOfLatestImagePath = CursorUtil.getColumnIndexOrThrow(cursor, "latestImagePath");
            final int _cursorIndexOfPageNumber = CursorUtil.getColumnIndexOrThrow(cursor, "pageNumber");
            // The capacity is the row count of the page the cursor holds, so the list does not
            // grow while it is filled.
            final List<Document> _result = new ArrayList<Document>(cursor.getCount());
            // The cursor starts before the first row, so moveToNext() reads every row of the page.
            // An empty page gives an empty list.
            while(cursor.moveToNext()) {
              final Document _item;
              final String _tmpDocNumber;
              _tmpDocNumber = cursor.getString(_cursorIndexOfDocNumber);
              final String _tmpDocName;
              _tmpDocName = cursor.getString(_cursorIndexOfDocName);
              final long _tmpTimeStamp;
              _tmpTimeStamp = cursor.getLong(_cursorIndexOfTimeStamp);
              final long _tmpModifiedTimestamp;
              _tmpModifiedTimestamp = cursor.getLong(_cursorIndexOfModifiedTimestamp);
              final String _tmpLatestImagePath;
              _tmpLatestImagePath = cursor.getString(_cursorIndexOfLatestImagePath);
              final int _tmpPageNumber;
              _tmpPageNumber = cursor.getInt(_cursorIndexOfPageNumber);
              _item = new Document(_tmpDocNumber,_tmpDocName,_tmpTimeStamp,_tmpModifiedTimestamp,_tmpLatestImagePath,_tmpPageNumber);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  @Override
  public DataSource.Factory<Integer, Document> searchDocuments(final String docName) {
    // docName is used as the LIKE pattern as it stands, with no wildcards added here. For example,
    // %inv% matches names containing inv anywhere, while inv matches only a name equal to inv.
    // SQLite's LIKE ignores ASCII case by default.
    final String _sql = "SELECT * FROM document WHERE docName LIKE ? ORDER BY modifiedTimestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL makes docName LIKE NULL evaluate to NULL, so a null search term returns no
    // rows.
    if (docName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, docName);
    }
    // The term is bound once, so every data source this factory creates uses the same search,
    // including the ones rebuilt after the table changes.
    return new DataSource.Factory<Integer, Document>() {
      @Override
      public LimitOffsetDataSource<Document> create() {
        return new LimitOffsetDataSource<Document>(__db, _statement, false, "document") {
          @Override
          protected List<Document> convertRows(Cursor cursor) {
            // Row mapping is the same as in getDocuments: columns are looked up by name once per
            // page, then one Document is built per row.
            final int _cursorIndexOfDocNumber = CursorUtil.getColumnIndexOrThrow(cursor, "docNumber");
            final int _cursorIndexOfDocName = CursorUtil.getColumnIndexOrThrow(cursor, "docName");
            final int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(cursor, "timeStamp");
            final int _cursorIndexOfModifiedTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "modifiedTimestamp");
            final int _cursorIndexOfLatestImagePath = CursorUtil.getColumnIndexOrThrow(cursor, "latestImagePath");
            final int _cursorIndexOfPageNumber = CursorUtil.getColumnIndexOrThrow(cursor, "pageNumber");
            final List<Document> _result = new ArrayList<Document>(cursor.getCount());
            while(cursor.moveToNext()) {
              final Document _item;
              final String _tmpDocNumber;
              _tmpDocNumber = cursor.getString(_cursorIndexOfDocNumber);
              final String _tmpDocName;
              _tmpDocName = cursor.getString(_cursorIndexOfDocName);
              final long _tmpTimeStamp;
              _tmpTimeStamp = cursor.getLong(_cursorIndexOfTimeStamp);
              final long _tmpModifiedTimestamp;
              _tmpModifiedTimestamp = cursor.getLong(_cursorIndexOfModifiedTimestamp);
              final String _tmpLatestImagePath;
              _tmpLatestImagePath = cursor.getString(_cursorIndexOfLatestImagePath);
              final int _tmpPageNumber;
              _tmpPageNumber = cursor.getInt(_cursorIndexOfPageNumber);
              _item = new Document(_tmpDocNumber,_tmpDocName,_tmpTimeStamp,_tmpModifiedTimestamp,_tmpLatestImagePath,_tmpPageNumber);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }
}
