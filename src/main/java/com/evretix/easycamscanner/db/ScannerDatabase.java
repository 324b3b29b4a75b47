/*
 * Declares the scanner's Room database and hands out a single shared instance of it. getDatabase
 * builds that instance on first use with double-checked locking on the volatile instance field,
 * registers the three migrations so files at version 1, 2 or 3 are upgraded to 4, and returns the
 * cached instance on later calls. The Companion getters and the static getters both return the
 * static migration objects, which hold the SQL for each upgrade step; the DAO getters are
 * implemented by the generated subclass.
 */
package com.evretix.easycamscanner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Room database holding the document, images, signature and original_images tables.
 */
public abstract class ScannerDatabase extends RoomDatabase {
    /**
     * Volatile so that a thread reading it without the lock in getDatabase sees a fully built
     * instance once it is set.
     */
    private static volatile ScannerDatabase instance;

    public static final Companion Companion = new Companion(null);

    public abstract DocumentDao getDocumentDao();

    public abstract ImageDao getImageDao();

    public abstract OriginalImageDao getOriginalImageDao();

    public abstract SignatureDao getSignatureDao();

    /**
     * Database instance singleton class
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * To create & get the database instance
         * @param context Context required to get access to the database
         */
        public final ScannerDatabase getDatabase(Context context) {
            // Fast path with no locking once the instance exists; the passed context is then
            // ignored.
            ScannerDatabase currentInstance = getInstance();

            if (currentInstance != null) {
                return currentInstance;
            }

            synchronized (this) {
                // Rechecked under the lock, so a thread that waited here gets the instance the
                // first one built.
                currentInstance = getInstance();
                if (currentInstance != null) {
                    return currentInstance;
                }
                // The application context is used, so the singleton holds no reference to the
                // caller's own, possibly short-lived, context.
                RoomDatabase.Builder databaseBuilder =
                        Room.databaseBuilder(context.getApplicationContext(), ScannerDatabase.class, "scanner_database");
                // Room chains these to upgrade an older file step by step; a version 1 file runs 1
                // to 2, then 2 to 3, then 3 to 4.
                databaseBuilder.addMigrations(getMigration1To2(), getMigration2To3(), getMigration3To4());
                currentInstance = (ScannerDatabase) databaseBuilder.build();

                // Published only after build returns, so readers on the fast path never see a
                // half-built database.
                setInstance(currentInstance);

                return currentInstance;
            }
        }

        public final Migration getMigration2To3() {
            return ScannerDatabase.getMigration2To3();
        }

        public final Migration getMigration3To4() {
            return ScannerDatabase.getMigration3To4();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Migration getMigration1To2() {
            return ScannerDatabase.getMigration1To2();
        }
    }

    public static final Migration getMigration1To2() {
        return MIGRATION_1_2;
    }

    public static final void setInstance(ScannerDatabase scannerDatabase) {
        instance = scannerDatabase;
    }

    public static final Migration getMigration2To3() {
        return MIGRATION_2_3;
    }

    public static final Migration getMigration3To4() {
        return MIGRATION_3_4;
    }

    public static final ScannerDatabase getInstance() {
        return instance;
    }

    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows first get pageNo 0 from the column default; the loop below then
            // renumbers them.
            database.execSQL("ALTER TABLE images ADD COLUMN pageNo INTEGER DEFAULT 0 NOT NULL");

            // Get all the documents available
            Cursor docCursor = database.query(
                    "SELECT DISTINCT docNumber FROM images");

            // The distinct numbers are copied out and this cursor is closed before any
            // per-document query runs, so only one cursor is open at a time.
            ArrayList<String> documentList = new ArrayList<>();

            while (docCursor.moveToNext()) {
                documentList.add(docCursor.getString(docCursor.getColumnIndex(
                        "docNumber")));
            }
            docCursor.close();

            for (String documentNumber : documentList) {
                // Numbering restarts at 1 for each document and follows the order in which the
                // query returns rows, since it has no ORDER BY; a document whose images have ids 5
                // and 9, returned in that order, gets pageNo 1 and 2.
                int pageNumber = 1;

                // docNumber is a TEXT column, so it is compared as a quoted string literal
                String docNumberLiteral = documentNumber == null
                        ? "NULL" : DatabaseUtils.sqlEscapeString(documentNumber);
                Cursor imageCursor = database.query(
                        "SELECT id FROM images WHERE docNumber = " + docNumberLiteral);

                while (imageCursor.moveToNext()) {
                    long imageId = imageCursor.getLong(imageCursor.getColumnIndex("id"));

                    // Update page number
                    ContentValues updateValues = new ContentValues(1);
                    updateValues.put("pageNo", pageNumber);
                    // The where clause matches a single row by its id, and ContentValues binds the
                    // number, so only that image's pageNo changes.
                    database.update("images",
                            SQLiteDatabase.CONFLICT_REPLACE, updateValues, "id = " + imageId, null);

                    // Increment the page number for next image
                    pageNumber++;
                }
                imageCursor.close();
            }
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adds the signature table at version 3; it is empty after migration, and its columns
            // must stay identical to what schema validation expects.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `signature` (`imageId` INTEGER "
                            + "PRIMARY KEY AUTOINCREMENT NOT NULL, `filePath` TEXT NOT NULL, "
                            + "`timestamp` INTEGER NOT NULL)");
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Adds original_images at version 4; it starts empty, and no rows from images are
            // copied into it.
            database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `original_images` (`id` "
                            + "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `docNumber` TEXT NOT NULL, "
                            + "`filePath` TEXT NOT NULL, `savedImageId` INTEGER NOT NULL)");
        }
    };
}
