/*
 * Checks the app's stored data against real SQLite. A hand-built version-1 database file must be
 * upgraded when getDatabase opens it, and the DAOs must keep page order through inserts, updates
 * and deletes. Two once-only helpers, the nudge and the first-install event, must act just once.
 * forgetDatabase runs after each test, so every test starts from a fresh database.
 */
package com.evretix.easycamscanner

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.FrameLayout
import analytics.AnalyticsTracker
import app.nudge.NudgeHelper
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.OriginalImage
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.db.Signature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class StoredDataTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() = forgetDatabase()

    @Test
    fun versionOneFileMigratesToFourWithPagesNumberedPerDocument() {
        // Writes the old file at the scanner_database path before getDatabase is first called, so
        // the app has to open and upgrade it.
        val file = app.getDatabasePath("scanner_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `document` (`docNumber` TEXT NOT NULL, `docName` TEXT NOT NULL, `timeStamp` INTEGER NOT NULL, `modifiedTimestamp` INTEGER NOT NULL, `latestImagePath` TEXT NOT NULL, `pageNumber` INTEGER NOT NULL, PRIMARY KEY(`docNumber`))")
            // Version 1's images table has no page number column, so the upgrade has to derive
            // one.
            db.execSQL("CREATE TABLE `images` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `docNumber` TEXT NOT NULL, `filePath` TEXT NOT NULL)")
            // Document 1 has three pages and document 2 has two.
            for ((doc, pages) in listOf("1" to 3, "2" to 2)) {
                db.execSQL("INSERT INTO document VALUES (?, ?, 1, 2, ?, ?)", arrayOf(doc, "Doc $doc", "/p$doc", pages))
            }
            // The rows are inserted interleaved, so ids run a1=1, b1=2, a2=3, b2=4, a3=5. Files
            // starting with a belong to document 1 and files starting with b to document 2.
            for (path in listOf("a1", "b1", "a2", "b2", "a3")) {
                db.execSQL("INSERT INTO images (docNumber, filePath) VALUES (?, ?)", arrayOf(if (path[0] == 'a') "1" else "2", path))
            }
            // Stamping version 1 forces every migration from 1 upward to run when the database is
            // opened.
            db.version = 1
        }

        val database = ScannerDatabase.Companion!!.getDatabase(app)
        background {
            // Pages are numbered within each document in id order, so a2 is page 2 even though its
            // id is 3.
            assertEquals(listOf("a1" to 1, "a2" to 2, "a3" to 3), database.imageDao.getImagesByDocNumber("1").map { it.filePath to it.pageNo })
            assertEquals(listOf("b1" to 1, "b2" to 2), database.imageDao.getImagesByDocNumber("2").map { it.filePath to it.pageNo })
            // The signature and original image tables must exist and work after the upgrade,
            // although version 1 had neither.
            database.signatureDao.insert(Signature(0, "/s.png", 5))
            assertEquals(listOf("/s.png"), database.signatureDao.allSignatures.map { it.filePath })
            database.originalImageDao.insert(OriginalImage(0, "1", "/o.jpg", 7))
            assertEquals("/o.jpg", database.originalImageDao.getFilePathBySavedImageId(7))
        }
    }

    @Test
    fun daosInsertUpdateQueryInPageOrderAndDelete() {
        val database = ScannerDatabase.Companion!!.getDatabase(app)
        val documents = database.documentDao
        val images = database.imageDao
        background {
            documents.insertDocument(Document("7", "Receipt", 1, 1, "/b.jpg", 2))
            // The rows go in out of page order, and a second document, 8, shows that queries stay
            // scoped to one document.
            images.insert(Image(0, "7", "/b.jpg", 2))
            images.insert(Image(0, "7", "/a.jpg", 1))
            images.insert(Image(0, "8", "/c.jpg", 1))

            val pages = images.getImagesByDocNumber("7")
            // Results come back sorted by page number, not by insertion order.
            assertEquals(listOf("/a.jpg", "/b.jpg"), pages.map { it.filePath })
            assertEquals(pages[0].id, images.getIdByFilePath("/a.jpg"))
            // A path with no row yields 0.
            assertEquals(0L, images.getIdByFilePath("/none.jpg"))

            // Moving /a.jpg to page 3 puts it after /b.jpg.
            images.update(Image(pages[0].id, "7", "/a.jpg", 3))
            assertEquals(listOf("/b.jpg", "/a.jpg"), images.getImagesByDocNumber("7").map { it.filePath })
            images.delete(images.getImagesByDocNumber("7")[0])
            assertEquals(listOf("/a.jpg"), images.getImagesByDocNumber("7").map { it.filePath })
            // Deleting by number removes only document 7's images; document 8 keeps its page.
            images.deleteByDocNumber("7")
            assertEquals(0, images.getImagesByDocNumber("7").size)
            assertEquals(1, images.getImagesByDocNumber("8").size)

            documents.updateDocument(Document("7", "Receipts", 1, 9, "/a.jpg", 1))
            assertEquals("Receipts", documents.getDocument("7").docName)
            documents.deleteDocument(documents.getDocument("7"))
            // After deletion the lookup returns null.
            assertNull(documents.getDocument("7"))
        }
    }

    @Test
    fun nudgeHiddenOnceStaysHiddenAndFirstInstallIsLoggedOnce() {
        val view = FrameLayout(app).apply { visibility = View.GONE }
        NudgeHelper.showNudge("nudge_test", WeakReference(view), "translationY", 0f, 8f, 0f)
        assertEquals(View.VISIBLE, view.visibility)
        NudgeHelper.hideNudge("nudge_test", WeakReference(view))
        assertEquals(View.GONE, view.visibility)
        // Once hidden under the key nudge_test, a later show leaves the view gone.
        NudgeHelper.showNudge("nudge_test", WeakReference(view), "translationY", 0f, 8f, 0f)
        assertEquals(View.GONE, view.visibility)

        AnalyticsTracker.Companion!!.trackFirstInstall(app)
        AnalyticsTracker.Companion!!.trackFirstInstall(app)
        // Calling twice logs the first-install event only once, counted from the log lines that
        // Robolectric's ShadowLog keeps.
        assertEquals(1, ShadowLog.getLogs().count { it.msg.contains("custom_first_install") })
    }
}
