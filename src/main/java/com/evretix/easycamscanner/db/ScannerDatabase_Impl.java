/*
 * Concrete Room database behind ScannerDatabase. It creates each of the four DAO implementations
 * lazily and only once, clears all tables in one transaction, and tells the invalidation tracker
 * which tables to watch. createOpenHelper wraps a delegate that creates or drops the four tables,
 * forwards create, open and destructive-migration events to registered callbacks, and checks on
 * open that each table has the expected columns. It then builds the SQLite helper from the
 * configured factory, with that delegate as its callback.
 */
package com.evretix.easycamscanner.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ScannerDatabase_Impl extends ScannerDatabase {
  /**
   * Each DAO field starts null and is filled on first request; volatile lets the unlocked check in
   * its getter see a fully constructed object.
   */
  private volatile DocumentDao _documentDao;

  private volatile ImageDao _imageDao;

  private volatile OriginalImageDao _originalImageDao;

  private volatile SignatureDao _signatureDao;

  @Override
  public DocumentDao getDocumentDao() {
    // Double-checked locking on this database: the unlocked read serves the common case, and the
    // recheck inside synchronized makes concurrent first callers share one DocumentDaoImpl instead
    // of each building their own.
    if (_documentDao != null) {
      return _documentDao;
    } else {
      synchronized(this) {
        if(_documentDao == null) {
          _documentDao = new DocumentDaoImpl(this);
        }
        return _documentDao;
      }
    }
  }

  @Override
  public ImageDao getImageDao() {
    // Same lazy pattern, locking the same monitor, so first-time creation of different DAOs is
    // also serialized.
    if (_imageDao != null) {
      return _imageDao;
    } else {
      synchronized(this) {
        if(_imageDao == null) {
          _imageDao = new ImageDaoImpl(this);
        }
        return _imageDao;
      }
    }
  }

  @Override
  public OriginalImageDao getOriginalImageDao() {
    if (_originalImageDao != null) {
      return _originalImageDao;
    } else {
      synchronized(this) {
        if(_originalImageDao == null) {
          _originalImageDao = new OriginalImageDaoImpl(this);
        }
        return _originalImageDao;
      }
    }
  }

  @Override
  public SignatureDao getSignatureDao() {
    if (_signatureDao != null) {
      return _signatureDao;
    } else {
      synchronized(this) {
        if(_signatureDao == null) {
          _signatureDao = new SignatureDaoImpl(this);
        }
        return _signatureDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes below block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction; if any of them fails, endTransaction runs without
      // setTransactionSuccessful and rolls every delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `document`");
      _db.execSQL("DELETE FROM `images`");
      _db.execSQL("DELETE FROM `signature`");
      _db.execSQL("DELETE FROM `original_images`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally after the transaction ends, so it happens even when a delete threw; the
      // full checkpoint copies write-ahead log pages into the main file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open; otherwise it rebuilds the file to release freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are mapped, so only the four named tables are tracked, and a write
    // to any of them notifies the observers registered on that table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "document","images","signature","original_images");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate for schema version 4, the target of the last migration step, MIGRATION_3_4.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These statements must match both the expectations in onValidateSchema below and the SQL
        // of the migrations, or freshly created files and migrated files diverge.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `document` (`docNumber` TEXT NOT NULL, `docName` TEXT NOT NULL, `timeStamp` INTEGER NOT NULL, `modifiedTimestamp` INTEGER NOT NULL, `latestImagePath` TEXT NOT NULL, `pageNumber` INTEGER NOT NULL, PRIMARY KEY(`docNumber`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `images` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `docNumber` TEXT NOT NULL, `filePath` TEXT NOT NULL, `pageNo` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `signature` (`imageId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filePath` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `original_images` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `docNumber` TEXT NOT NULL, `filePath` TEXT NOT NULL, `savedImageId` INTEGER NOT NULL)");
        // room_master_table keeps one row at id 42 holding the identity hash; the same string is
        // passed to RoomOpenHelper below and compared with the stored value when the file is
        // opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c6cd090aef00b148e8c2cefcade7257')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Tables are dropped first, so each RoomDatabase.Callback in mCallbacks runs against an
        // empty schema.
        _db.execSQL("DROP TABLE IF EXISTS `document`");
        _db.execSQL("DROP TABLE IF EXISTS `images`");
        _db.execSQL("DROP TABLE IF EXISTS `signature`");
        _db.execSQL("DROP TABLE IF EXISTS `original_images`");
        // mCallbacks may be null, in which case no callback runs.
        if (ScannerDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ScannerDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) ScannerDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards the first creation of the file to every registered callback, in list order.
        if (ScannerDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ScannerDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) ScannerDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set up before the user callbacks run, so a
        // callback's onOpen can already work through this database.
        ScannerDatabase_Impl.this.mDatabase = _db;
        ScannerDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (ScannerDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ScannerDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) ScannerDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step and removes Room's full-text-search sync triggers from
        // the file.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each expected column gives its name, SQL type, not-null flag, primary key position (1
        // for the key column, 0 otherwise) and default value (none here); TableInfo.read then
        // builds the same description from the live file for comparison.
        final HashMap<String, TableInfo.Column> _columnsDocument = new HashMap<String, TableInfo.Column>(6);
        _columnsDocument.put("docNumber", new TableInfo.Column("docNumber", "TEXT", true, 1, null, 1));
        _columnsDocument.put("docName", new TableInfo.Column("docName", "TEXT", true, 0, null, 1));
        _columnsDocument.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, 1));
        _columnsDocument.put("modifiedTimestamp", new TableInfo.Column("modifiedTimestamp", "INTEGER", true, 0, null, 1));
        _columnsDocument.put("latestImagePath", new TableInfo.Column("latestImagePath", "TEXT", true, 0, null, 1));
        _columnsDocument.put("pageNumber", new TableInfo.Column("pageNumber", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDocument = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDocument = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDocument = new TableInfo("document", _columnsDocument, _foreignKeysDocument, _indicesDocument);
        final TableInfo _existingDocument = TableInfo.read(_db, "document");
        // Validation stops at the first table whose description differs, and the failure text
        // shows the expected and found descriptions for that table only; Room treats a false
        // result as a failed open.
        if (!_infoDocument.equals(_existingDocument)) {
          return new RoomOpenHelper.ValidationResult(false, "document(com.evretix.easycamscanner.db.Document).\n"
                  + " Expected:\n" + _infoDocument + "\n"
                  + " Found:\n" + _existingDocument);
        }
        // images expects pageNo, the column MIGRATION_1_2 adds, so a version 1 file passes only
        // after that migration has run.
        final HashMap<String, TableInfo.Column> _columnsImages = new HashMap<String, TableInfo.Column>(4);
        _columnsImages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsImages.put("docNumber", new TableInfo.Column("docNumber", "TEXT", true, 0, null, 1));
        _columnsImages.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
        _columnsImages.put("pageNo", new TableInfo.Column("pageNo", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImages = new TableInfo("images", _columnsImages, _foreignKeysImages, _indicesImages);
        final TableInfo _existingImages = TableInfo.read(_db, "images");
        if (!_infoImages.equals(_existingImages)) {
          return new RoomOpenHelper.ValidationResult(false, "images(com.evretix.easycamscanner.db.Images).\n"
                  + " Expected:\n" + _infoImages + "\n"
                  + " Found:\n" + _existingImages);
        }
        // The key column of signature is imageId, not id, matching the table created by
        // MIGRATION_2_3.
        final HashMap<String, TableInfo.Column> _columnsSignature = new HashMap<String, TableInfo.Column>(3);
        _columnsSignature.put("imageId", new TableInfo.Column("imageId", "INTEGER", true, 1, null, 1));
        _columnsSignature.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
        _columnsSignature.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSignature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSignature = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSignature = new TableInfo("signature", _columnsSignature, _foreignKeysSignature, _indicesSignature);
        final TableInfo _existingSignature = TableInfo.read(_db, "signature");
        if (!_infoSignature.equals(_existingSignature)) {
          return new RoomOpenHelper.ValidationResult(false, "signature(com.evretix.easycamscanner.db.Signature).\n"
                  + " Expected:\n" + _infoSignature + "\n"
                  + " Found:\n" + _existingSignature);
        }
        // original_images must match the MIGRATION_3_4 definition column for column.
        final HashMap<String, TableInfo.Column> _columnsOriginalImages = new HashMap<String, TableInfo.Column>(4);
        _columnsOriginalImages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsOriginalImages.put("docNumber", new TableInfo.Column("docNumber", "TEXT", true, 0, null, 1));
        _columnsOriginalImages.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
        _columnsOriginalImages.put("savedImageId", new TableInfo.Column("savedImageId", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOriginalImages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOriginalImages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOriginalImages = new TableInfo("original_images", _columnsOriginalImages, _foreignKeysOriginalImages, _indicesOriginalImages);
        final TableInfo _existingOriginalImages = TableInfo.read(_db, "original_images");
        if (!_infoOriginalImages.equals(_existingOriginalImages)) {
          return new RoomOpenHelper.ValidationResult(false, "original_images(com.evretix.easycamscanner.db.OriginalImages).\n"
                  + " Expected:\n" + _infoOriginalImages + "\n"
                  + " Found:\n" + _existingOriginalImages);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "5c6cd090aef00b148e8c2cefcade7257", "a37cb4d8cd3fe217eb2453618a97a251");
    // The helper's name and callback come from the Room configuration, and the factory chosen on
    // the builder decides which SupportSQLiteOpenHelper actually opens the file.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }
}
