/*
 * Runs a single page through text recognition and through re-editing. jpeg draws synthetic 480x640
 * pages into the app's files folder. ShowImageActivity opens a page with the extras the list uses.
 * The OCR tests wait on the bottom sheet's progress bar and then read, copy and reopen its text.
 * The edit test stores a document with its page and original photo, then follows the activities
 * that each screen starts: crop, then filter, then preview. It finishes by reading the same
 * database row back. FileProvider roots are cleared before each test and the database singleton is
 * closed after each.
 */
package com.evretix.easycamscanner

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ocr.OcrBottomSheet
import com.evretix.easycamscanner.crop.view.BatchCropImageActivity
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.OriginalImage
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.filter.view.BatchFilterActivity
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import com.evretix.easycamscanner.preview.view.ShowImageActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageViewTest {
    /**
     * The Robolectric application, whose filesDir is the folder the test pages are written to.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clears FileProvider's cached roots so that shares or copies in this test resolve against
     * this test's folders.
     */
    @Before
    fun forgetRoots() = forgetFileProviderRoots()

    @After
    fun closeDatabase() = forgetDatabase()

    /**
     * Writes a 480x640 JPEG at quality 95 to filesDir/dir/name.jpg and returns its absolute path.
     * The draw lambda paints the page with the canvas as its receiver, so calls such as drawColor
     * need no prefix.
     */
    private fun jpeg(dir: String, name: String, draw: Canvas.() -> Unit): String {
        val file = File(app.filesDir, "$dir/$name.jpg").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { Canvas(this).draw() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.absolutePath
    }

    /**
     * Opens the page viewer with the same extra keys the app uses: the Image itself and the
     * document name.
     */
    private fun open(image: Image) =
        launch(Intent(app, ShowImageActivity::class.java).putExtra("doc_image_key", image).putExtra("doc_name_key", "Doc")).get() as ShowImageActivity

    /** Presses OCR on a page and returns the sheet's text once recognition has answered. */
    private fun ocr(page: String): Triple<ShowImageActivity, OcrBottomSheet, String> {
        // The page is passed in as an Image that is not read from the database.
        val activity = open(Image(1, "1", page, 1))
        activity.findViewById<View>(R.id.ocrButton).performClick()
        var sheet: OcrBottomSheet? = null
        // Recognition can be slow, so this waits up to 60 s. The progress bar reaching GONE marks
        // that recognition has answered, whether or not any text was found.
        assertTrue("recognised", idleUntil(60_000) {
            sheet = activity.supportFragmentManager.fragments.filterIsInstance<OcrBottomSheet>().firstOrNull()
            sheet?.view?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE
        })
        // The sheet was assigned inside the wait, so by now it is non-null.
        return Triple(activity, sheet!!, sheet!!.requireView().findViewById<TextView>(R.id.ocrContentTextView).text.toString())
    }

    @Test
    fun ocrShowsThePageWordsAndCopiesThem() {
        // Black 64 px text on a white page, clear enough for recognition to read back exactly.
        val page = jpeg(".Final", "words") {
            drawColor(Color.WHITE)
            drawText("PAID IN FULL", 30f, 200f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 64f })
        }
        val (activity, sheet, text) = ocr(page)
        assertEquals("PAID IN FULL", text)
        sheet.requireView().findViewById<View>(R.id.copyButton).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("PAID IN FULL", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Reopened, the sheet shows the text found before at once, without recognising again
        sheet.requireView().findViewById<View>(R.id.closeImageButton).performClick()
        activity.findViewById<View>(R.id.ocrButton).performClick()
        // A single idle without waiting: the text has to be there at once, not after a new
        // recognition pass.
        shadowOf(Looper.getMainLooper()).idle()
        // single() also checks that closing the first sheet left only one sheet in the fragment
        // manager.
        val again = activity.supportFragmentManager.fragments.filterIsInstance<OcrBottomSheet>().single().requireView()
        assertEquals("PAID IN FULL", again.findViewById<TextView>(R.id.ocrContentTextView).text.toString())
        assertEquals(View.GONE, again.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun ocrOfABlankPageSaysNoTextDetected() {
        val (_, sheet, text) = ocr(jpeg(".Final", "blank") { drawColor(Color.WHITE) })
        assertEquals(app.getString(R.string.no_text_detected), text)
        // The Copy word stays at scale zero with its button
        val view = sheet.requireView()
        // Both the copy button and its label must have a horizontal scale of 0, so neither can be
        // seen when there is no text.
        assertEquals(listOf(0f, 0f), listOf(R.id.copyButton, R.id.copyTextView).map { view.findViewById<View>(it).scaleX })
    }

    @Test
    fun editCropsTheOriginalFiltersAndPointsTheSameRowAtANewFile() {
        // The stored original is a light page on a dark table; the page itself is its earlier crop
        val original = jpeg(".Original", "photo") {
            // The light rectangle runs from 90 to 390 and from 110 to 530, so it is 300 wide and
            // 420 tall on a dark background.
            drawColor(Color.rgb(40, 40, 40))
            drawRect(90f, 110f, 390f, 530f, Paint().apply { color = Color.rgb(235, 235, 230) })
        }
        // The current page is a plain light fill, so a crop taken from the original can be told
        // apart from it only by its aspect ratio.
        val page = jpeg(".Final", "page") { drawColor(Color.rgb(235, 235, 230)) }
        val database = ScannerDatabase.Companion!!.getDatabase(app)
        // The inserts run on a worker thread. The image is read back to get the id the database
        // gave it, and that id links the original photo to it.
        val image = background {
            database.documentDao.insertDocument(Document("1", "Doc", 1, 1, page, 1))
            database.imageDao.insert(Image(0, "1", page, 1))
            database.imageDao.getImagesByDocNumber("1").single().also { database.originalImageDao.insert(OriginalImage(0, "1", original, it.id)) }
        }

        val show = open(image)
        show.findViewById<View>(R.id.editButton).performClick()
        val cropIntent = nextStarted(show)!!
        // Edit sends the stored original, not the current page, to the crop screen.
        assertEquals(listOf(original), cropIntent.getStringArrayListExtra("file_path_list"))
        val crop = launch(cropIntent).get() as BatchCropImageActivity
        // The polygon view becomes visible once the crop screen has placed its corners.
        assertTrue("corners found", idleUntil { crop.findViewById<View>(R.id.polygonView).visibility == View.VISIBLE })
        crop.findViewById<View>(R.id.nextButton).performClick()

        val filter = launch(nextStarted(crop)!!).get() as BatchFilterActivity
        // "f0" is the tag ViewPager2's FragmentStateAdapter gives the fragment for item id 0. The
        // wait lasts until that fragment shows a bitmap.
        assertTrue("page shown", idleUntil { filter.supportFragmentManager.findFragmentByTag("f0")?.view?.findViewById<ImageView>(R.id.imageView)?.drawable != null })
        filter.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(PreviewDocumentActivity::class.java.name, nextStarted(filter)!!.component!!.className)

        // Same row, now the 300x420 page cut out of the original; the old file is gone
        val edited = background { database.imageDao.getImagesByDocNumber("1").single() }
        // Editing keeps the row's id and page number and changes only the file it points at.
        assertEquals(image.id to 1, edited.id to edited.pageNo)
        val aspect = BitmapFactory.decodeFile(edited.filePath).let { it.width / it.height.toFloat() }
        // The cut-out is 300x420, so its aspect is about 0.714. The 0.04 tolerance allows for
        // corners that land a few pixels off the rectangle.
        assertEquals(300f / 420f, aspect, 0.04f)
        // The file the row pointed at before the edit is deleted.
        assertFalse(File(page).exists())
    }
}
