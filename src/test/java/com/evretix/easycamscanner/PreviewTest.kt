/*
 * Covers the document preview grid: renaming, deleting a page and reordering pages by drag.
 * openPreview stores a three-page document and opens the preview as the list does. labels reads
 * the visible page numbers, while stored and document read what the database holds, so each action
 * can be checked in both places. The sort test holds a database transaction open from a second
 * thread. This shows that the grid's new order is in effect before its save can complete.
 */
package com.evretix.easycamscanner

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the database is opened inside each test, after the previous test's instance was
     * closed and cleared.
     */
    private val database by lazy { ScannerDatabase.Companion!!.getDatabase(app) }

    @After
    fun closeDatabase() = forgetDatabase()

    /** Stores document "1", "Doc", with pages p1..p3 and opens its preview, as the list does. */
    private fun openPreview(): Pair<PreviewDocumentActivity, RecyclerView> {
        // Three small 60x80 JPEGs named p1 to p3 in .Final.
        val files = (1..3).map { n ->
            File(app.filesDir, ".Final/p$n.jpg").apply { parentFile!!.mkdirs() }.also { f ->
                f.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
        }
        background {
            // The document records p3 as its latest image and 3 as its page count; each image row
            // then gets page number i + 1.
            database.documentDao.insertDocument(Document("1", "Doc", 1, 1, files[2].path, 3))
            files.forEachIndexed { i, f -> database.imageDao.insert(Image(0, "1", f.path, i + 1)) }
        }
        val intent = Intent(app, PreviewDocumentActivity::class.java).putExtra("doc_name_key", "Doc").putExtra("doc_number_key", "1")
        val activity = launch(intent).get() as PreviewDocumentActivity
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until all three cells are laid out, so that later getChildAt calls address real
        // pages.
        assertTrue("three cells", idleUntil { grid.childCount == 3 })
        return activity to grid
    }

    /**
     * The page-number text of each laid-out cell, in child order.
     */
    private fun labels(grid: RecyclerView) = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.pageNoTextView).text.toString() }
    /**
     * The document's images as (file name, page number) pairs, in the order the DAO returns them.
     */
    private fun stored() = background { database.imageDao.getImagesByDocNumber("1").map { File(it.filePath).name to it.pageNo } }
    /**
     * The stored document as (name, page count, file name of its latest image).
     */
    private fun document() = background { database.documentDao.getDocument("1")!!.let { Triple(it.docName, it.pageNumber, File(it.latestImagePath).name) } }

    @Test
    fun previewShowsThreePagesAndRenameRejectsAnEmptyName() {
        val (activity, grid) = openPreview()
        assertEquals(listOf("1", "2", "3"), labels(grid))

        shadowOf(activity).clickMenuItem(R.id.rename_action)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.findViewById<TextInputEditText>(R.id.docNameEditText)!!
        // An empty name sets an error on the field, keeps the dialog open and leaves the stored
        // name as it was.
        name.setText("")
        dialog.findViewById<Button>(R.id.continueButton)!!.performClick()
        assertEquals(activity.getString(R.string.invalid_name), name.error)
        assertTrue(dialog.isShowing)
        assertEquals("Doc", document().first)

        name.setText("Receipts")
        dialog.findViewById<Button>(R.id.continueButton)!!.performClick()
        assertTrue(idleUntil { document().first == "Receipts" })
        // A valid name reaches the database and also becomes the action bar title.
        assertEquals("Receipts", activity.supportActionBar!!.title)
    }

    @Test
    fun deletingPageTwoRenumbersAndASortStoresTheSwappedNumbers() {
        val (activity, grid) = openPreview()
        // A long press on the second cell opens a confirm dialog, and its positive button deletes
        // that page.
        grid.getChildAt(1).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // p2 is removed and p3 moves down to page 2.
        assertTrue(idleUntil { stored() == listOf("p1.jpg" to 1, "p3.jpg" to 2) })
        assertFalse(File(app.filesDir, ".Final/p2.jpg").exists())
        assertTrue(idleUntil { labels(grid) == listOf("1", "2") })
        // The document's page count drops to 2, and its latest image is still p3.
        assertEquals(Triple("Doc", 2, "p3.jpg"), document())

        // Sort: long-press page 2 and drag it left past page 1, then press Done
        shadowOf(activity).clickMenuItem(R.id.sort_action)
        // from is the second cell and to is the first; the drag goes from one to the other.
        val (from, to) = grid.getChildAt(1) to grid.getChildAt(0)
        // The gesture starts at the centre of the dragged cell.
        val (x, y) = from.left + from.width / 2f to from.top + from.height / 2f
        val down = SystemClock.uptimeMillis()
        // Every event in the gesture shares one down time and is offset horizontally by dx from
        // the start point.
        fun touch(action: Int, dx: Float) = grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Holding for 800 ms outlasts the platform's default long-press timeout of 500 ms, so the
        // drag is picked up before any movement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // The gap between the two cells' left edges plus 10 px, so the cell crosses fully past
        // page 1.
        val distance = (from.left - to.left + 10).toFloat()
        // Ten small moves let the drag helper see a gradual movement rather than a jump.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, -distance * step / 10)
        touch(MotionEvent.ACTION_UP, -distance)
        // While the database is still busy storing it, the grid already shows and opens the new order
        val (held, release) = java.util.concurrent.CountDownLatch(1) to java.util.concurrent.CountDownLatch(1)
        // runInTransaction keeps the transaction open until release counts down, so the database
        // stays busy while Done is pressed.
        Thread { database.runInTransaction { held.countDown(); release.await() } }.start()
        // Done is pressed only after the transaction is open; otherwise the save might finish
        // first and the check would not cover the busy database.
        held.await()
        // The Done action is found and clicked as a view in the window's action menu.
        findView(activity.window.decorView) { it is ActionMenuItemView && it.itemData.itemId == R.id.done_action }!!.performClick()
        idleFrames(500) { false }
        // With the save still blocked, tapping the first cell must already open p3.
        grid.getChildAt(0).performClick()
        assertEquals("p3.jpg", File(shadowOf(activity).nextStartedActivity.getParcelableExtra<Image>("doc_image_key")!!.filePath).name)
        // Releasing the transaction lets the stored order catch up.
        release.countDown()
        assertTrue(idleUntil { stored() == listOf("p3.jpg" to 1, "p1.jpg" to 2) })
        // The page count stays 2, and the latest image becomes p1, which is now the last page.
        assertEquals(Triple("Doc", 2, "p1.jpg"), document())
    }

    /**
     * Depth-first, pre-order search from view that returns the first view match accepts, or null.
     */
    private fun findView(view: View, match: (View) -> Boolean): View? =
        if (match(view)) view else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(g.getChildAt(it), match) } }
}
