/*
 * Tests the document list screen and holds helpers that other tests use to wait on it. idleFrames
 * advances the main looper 50 ms inside each poll so frames, animations and snackbars move on;
 * rows reads the name and page count of each bound RecyclerView child; showsText searches the
 * window's view tree for shown text. DocListTest seeds the Room database and JPEGs in the final
 * folder, then checks ordering, the rate link, sharing, deletion with its files and the empty
 * state. A second case covers PDF import through the picker, with PdfRenderer served by
 * ShadowPdfRenderer. FileProvider roots and the database are forgotten after each test.
 */
package com.evretix.easycamscanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.util.FileStorage
import com.evretix.easycamscanner.crop.view.BatchCropImageActivity
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.main.view.DocListActivity
import com.evretix.easycamscanner.shadows.ShadowPdfRenderer
import com.google.android.material.appbar.MaterialToolbar
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Runs pending frames too, so list rows and snackbars are laid out. */
internal fun idleFrames(timeoutMs: Long = 10_000, done: () -> Boolean) =
    idleUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

/** Name and page count of each bound row, top to bottom. */
internal fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
    .filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
    .map { it.findViewById<TextView>(R.id.docNameTextView).text.toString() to it.findViewById<TextView>(R.id.pageNoTextView).text.toString() }

/** Whether a shown view of [activity] reads [text] (snackbars included). */
internal fun showsText(activity: Activity, text: String): Boolean {
    // A TextView matches only if isShown, meaning it and every ancestor are visible and attached,
    // and its text equals the wanted text exactly; a ViewGroup searches its children depth first.
    fun find(v: View): Boolean = (v is TextView && v.isShown && v.text.toString() == text) ||
        (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
    // Starting at the decor view covers the content and any snackbars attached to it; views in
    // other windows, such as dialogs, are not searched.
    return find(activity.window.decorView)
}

/**
 * The PdfRenderer shadows take the place of the framework renderer for the import test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class DocListTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        // Both helpers run after every test, so neither FileProvider roots nor the database reach
        // the next test.
        forgetFileProviderRoots()
        forgetDatabase()
    }

    /**
     * Writes a 60x80 light gray JPEG into FileStorage's finalDir and returns that file.
     */
    private fun page(name: String) = File(FileStorage(app).finalDir, name).apply {
        val bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(Color.LTGRAY)
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun listShowsNewestFirstDeletesWithFilesAndSharesPages() {
        val database = ScannerDatabase.Companion!!.getDatabase(app)
        val old = listOf(page("old1.jpg"))
        val new = listOf(page("new1.jpg"), page("new2.jpg"))
        background {
            // The older document is inserted first, so the order checked below comes from the
            // screen's sorting, not from insertion.
            database.documentDao.insertDocument(Document("1", "Old receipt", 1000, 1000, old[0].path, 1))
            database.documentDao.insertDocument(Document("2", "New contract", 2000, 3000, new[1].path, 2))
            // Page numbers start at 1 within each document.
            old.forEachIndexed { i, f -> database.imageDao.insert(Image(0, "1", f.path, i + 1)) }
            new.forEachIndexed { i, f -> database.imageDao.insert(Image(0, "2", f.path, i + 1)) }
        }
        val activity = Robolectric.buildActivity(DocListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows appear only after loading and layout, so the poll keeps advancing frames until both
        // rows are bound.
        assertTrue(idleFrames { rows(list) == listOf("New contract" to "2", "Old receipt" to "1") })

        // Rate opens this app's store page.
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.rate_action, 0)
        val rate = shadowOf(activity).nextStartedActivity
        // Action and link are compared as one pair, so a mismatch shows both.
        assertEquals(Intent.ACTION_VIEW to "https://play.google.com/store/apps/details?id=com.evretix.easycamscanner", rate.action to rate.dataString)

        // Share: the sheet's image button shares exactly this document's pages.
        list.getChildAt(0).findViewById<View>(R.id.shareImageView).performClick()
        var sheet: DialogFragment? = null
        // The sheet is looked up inside the poll because it exists only once the dialog fragment
        // has been added, and a non-null view means it has been created.
        assertTrue(idleFrames { sheet = activity.supportFragmentManager.findFragmentByTag("share_dialog_fragment") as DialogFragment?; sheet?.view != null })
        sheet!!.requireView().findViewById<View>(ViewIds.imageButton).performClick()
        val chooser = nextStarted(activity)!!
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Only the new document's two pages are shared, in page order, judged by the last path
        // segment of each URI.
        assertEquals(listOf("new1.jpg", "new2.jpg"), shared.map { it.lastPathSegment })

        // Long press and confirm: the row, its database rows and its files go.
        assertTrue(list.getChildAt(0).performLongClick())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleFrames { rows(list) == listOf("Old receipt" to "1") })
        // The confirmation is a snackbar, which showsText can find inside the activity's window.
        assertTrue(idleFrames { showsText(activity, activity.getString(R.string.document_deleted)) })
        background {
            // Document 2's record and all of its images are gone, while document 1 keeps its
            // single page.
            assertNull(database.documentDao.getDocument("2"))
            assertEquals(0, database.imageDao.getImagesByDocNumber("2").size)
            assertEquals(1, database.imageDao.getImagesByDocNumber("1").size)
        }
        // Deletion also removed the new document's files from disk, and the old ones stay.
        assertTrue(new.none { it.exists() })
        assertTrue(old.all { it.exists() })

        // Deleting the last one shows the empty state.
        list.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With no rows left, noDocTextView must actually be shown.
        assertTrue(idleFrames { rows(list).isEmpty() && activity.findViewById<View>(R.id.noDocTextView).isShown })
    }

    /** Picks [file] through the import button, as the system picker would answer. */
    private fun pick(activity: DocListActivity, file: File) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.findViewById<View>(R.id.importPdfButton).performClick()
        // The request is taken before clearing, so later nextStarted checks see only what the pick
        // leads to.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).clearNextStartedActivities()
        assertEquals("application/pdf", request.intent.type)
        // The URI comes from the app's FileProvider authority, so the file must sit under one of
        // its roots, such as pdfDir.
        val uri = FileProvider.getUriForFile(app, app.getString(R.string.my_authority_provider), file)
        // receiveResult hands the screen the picked URI as if the system picker had returned it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importedPdfPagesGoToCropAndOtherFilesAreRefused() {
        val dir = FileStorage(app).pdfDir
        val pdf = File(dir, "two.pdf")
        // A black bar on each page, given as left, bottom, right, top in points (origin bottom left).
        val bars = listOf(Rectangle(50f, 300f, 250f, 340f), Rectangle(20f, 20f, 120f, 60f))
        // The first page is 300 by 400 points.
        val document = com.itextpdf.text.Document(Rectangle(300f, 400f))
        val writer = PdfWriter.getInstance(document, pdf.outputStream())
        document.open()
        for ((i, bar) in bars.withIndex()) {
            // setPageSize applies to the next page, so it is called before newPage to make the
            // second page 400 by 250.
            if (i == 1) document.setPageSize(Rectangle(400f, 250f)).also { document.newPage() }
            // rectangle() takes x, y, width and height, and fill() paints the bar in the default
            // black.
            writer.directContent.apply { rectangle(bar.left, bar.bottom, bar.width, bar.height); fill() }
        }
        document.close()

        val activity = Robolectric.buildActivity(DocListActivity::class.java).setup().get()
        // A text file is refused with invalid_pdf_file.
        pick(activity, File(dir, "notes.txt").apply { writeText("not a pdf") })
        assertTrue(idleFrames { showsText(activity, activity.getString(R.string.invalid_pdf_file)) })
        // A file named .pdf that cannot be parsed gets the reading error instead, and the screen
        // stays open.
        pick(activity, File(dir, "broken.pdf").apply { writeText("not a pdf either") })
        assertTrue(idleFrames { showsText(activity, activity.getString(R.string.error_reading_pdf_file)) })
        assertFalse(activity.isFinishing)

        pick(activity, pdf)
        val crop = nextStarted(activity)!!
        assertEquals(BatchCropImageActivity::class.java.name, crop.component!!.className)
        val pages = crop.getStringArrayListExtra("file_path_list")!!.map { BitmapFactory.decodeFile(it) }
        // Pages of at most 1500 points render at twice their size: the dark pixels are the bar's, the rest white.
        assertEquals(listOf(600 to 800, 800 to 500), pages.map { it.width to it.height })
        for ((page, bar) in pages.zip(bars)) {
            // A pixel counts as dark when its red channel is under 128.
            val dark = (0 until page.width * page.height).filter { Color.red(page.getPixel(it % page.width, it / page.width)) < 128 }
            val xs = dark.map { it % page.width }
            val ys = dark.map { it / page.width }
            // PDF y runs upward, so rows are flipped; for the first bar, x runs from 100 to 499
            // and y from 800 - 680 = 120 to 800 - 600 - 1 = 199.
            val expected = listOf(bar.left * 2, page.height - bar.top * 2, bar.right * 2 - 1, page.height - bar.bottom * 2 - 1)
            listOf(xs.min(), ys.min(), xs.max(), ys.max()).zip(expected).forEach { (got, want) -> assertEquals(want, got.toFloat(), 2f) }
            // Doubling both sides quadruples the area; the first bar gives 200 * 40 * 4 = 32,000
            // dark pixels, within 8 * (200 + 40) = 1,920 for the edges.
            assertEquals(bar.width * bar.height * 4, dark.size.toFloat(), bar.width * 8 + bar.height * 8)
        }
        // Importing stores a document number, so the pages can be filed under it later.
        assertNotNull(app.getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE).getString("doc_number_key", null))
        // The list screen finishes once it has handed the pages to cropping.
        assertTrue(activity.isFinishing)
    }
}
