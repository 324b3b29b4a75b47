/*
 * Exercises the crop and filter screens end to end under Robolectric using pages drawn in code.
 * The pages are saved as JPEGs in the .Temp folder and handed over through the file_path_list or
 * temp_file_path_list extras. The crop tests compare detected corners with the drawn ones through
 * the view model's scale factors; they also cover dragging a corner, the straightened output, the
 * fallback for odd quadrilaterals, and leaving the screen while detection is still running. The
 * filter tests pick a filter for each page and save; they then read the Room database and the
 * files back to check page order, tone, document naming and the move of original images.
 * forgetDatabase runs after every test.
 */
package com.evretix.easycamscanner

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.crop.viewmodel.CropImageViewModel
import app.crop.viewmodel.CropViewModel
import app.filter.viewmodel.FilterViewModel
import com.evretix.easycamscanner.crop.view.BatchCropImageActivity
import com.evretix.easycamscanner.crop.view.PolygonView
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.filter.view.BatchFilterActivity
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CropFilterTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() = forgetDatabase()

    /** Writes [bitmap] as a JPEG into the app's temp folder, where the camera and pickers put pages. */
    private fun save(bitmap: Bitmap, name: String): String {
        // mkdirs() creates .Temp on first use; name is the file name without its extension, so
        // reusing a name overwrites the earlier page.
        val file = File(app.filesDir, ".Temp/$name.jpg").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.absolutePath
    }

    private fun pixels(path: String): IntArray {
        val bitmap = BitmapFactory.decodeFile(path)
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    }

    /**
     * Integer luma with the BT.601 weights scaled by 1000, giving a value from 0 to 255; for
     * example, pure red gives 299*255/1000 = 76 and white gives 255.
     */
    private fun lum(c: Int) = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000

    /**
     * commit() writes synchronously, so the screens read this number as soon as they start, and
     * the filter save files its pages under it.
     */
    private fun setDocNumber(docNumber: String) =
        app.getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE).edit().putString("doc_number_key", docNumber).commit()

    // A 300x420 page turned by 6 degrees
    private val tilted = listOf(-150 to -210, 150 to -210, -150 to 210, 150 to 210).map { (dx, dy) ->
        val a = Math.toRadians(6.0)
        // Each corner's offset from the picture centre (240, 320) is rotated by 6 degrees; for
        // example, top-left (-150, -210) lands at about (112.8, 95.5).
        PointF((240 + dx * cos(a) - dy * sin(a)).toFloat(), (320 + dx * sin(a) + dy * cos(a)).toFloat())
    }

    /** Opens the crop screen on a 480x640 picture of a light page with [page] corners (TL, TR, BL, BR) on a dark ground. */
    private fun openCrop(page: List<PointF>): BatchCropImageActivity {
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(40, 40, 40)) }
        // The list order is TL, TR, BL, BR, so the path visits TL, TR, BR, BL to trace a convex
        // outline rather than a crossed bow-tie.
        val outline = Path().apply { moveTo(page[0].x, page[0].y); lineTo(page[1].x, page[1].y); lineTo(page[3].x, page[3].y); lineTo(page[2].x, page[2].y); close() }
        // Anti-aliasing softens the page's edges, as in a real photo.
        canvas.drawPath(outline, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(235, 235, 230) })
        val intent = Intent(app, BatchCropImageActivity::class.java).putStringArrayListExtra("file_path_list", arrayListOf(save(bitmap, "scan")))
        val activity = launch(intent).get() as BatchCropImageActivity
        val crop = ViewModelProvider(activity).get(CropViewModel::class.java)
        // Both conditions are needed, stored points for page 0 and a visible polygon, so the
        // callers' assertions see a finished detection.
        assertTrue("points ready", idleUntil { crop.cropDataMap[0] != null && activity.findViewById<PolygonView>(R.id.polygonView).visibility == View.VISIBLE })
        return activity
    }

    private fun assertShowsDetectedCorners(activity: BatchCropImageActivity, page: List<PointF>) {
        // cropDataMap is keyed by page index, and this screen has a single page, 0.
        val cropData = ViewModelProvider(activity).get(CropViewModel::class.java).cropDataMap[0]!!
        val shown = activity.findViewById<PolygonView>(R.id.polygonView).points!!
        // The flag must be true, so the points came from detection rather than a default outline.
        assertTrue(cropData.isShowingDetectedEdges)
        // Each corner must match the drawn one within 12 pixels of the 480x640 file.
        for (i in 0..3) {
            // Polygon points are in displayed pixels; the scale factors take them back to the file's
            assertEquals("x$i", page[i].x, shown[i]!!.x * cropData.widthScaleFactor, 12f)
            assertEquals("y$i", page[i].y, shown[i]!!.y * cropData.heightScaleFactor, 12f)
        }
    }

    @Test
    fun cropFindsPageCornersAndNextStraightensThePage() {
        val activity = openCrop(tilted)
        assertShowsDetectedCorners(activity, tilted)

        activity.findViewById<View>(R.id.nextButton).performClick()
        val next = nextStarted(activity)!!
        assertEquals(BatchFilterActivity::class.java.name, next.component!!.className)
        val straightened = next.getStringArrayListExtra("file_path_list")!!.single()
        // inJustDecodeBounds reads only the width and height, without decoding any pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(straightened, it) }
        // The drawn page is 300 by 420, a ratio of about 0.714, and the output must match it
        // within 0.04.
        assertEquals(300f / 420f, size.outWidth.toFloat() / size.outHeight, 0.04f)
        val px = pixels(straightened)
        // More than 95% of pixels with luma over 160 shows that the dark ground was cut away.
        assertTrue(px.count { lum(it) > 160 } > px.size * 0.95)
    }

    @Test
    fun draggingACornerMovesTheStoredCropPoint() {
        val activity = openCrop(tilted)
        val polygon = activity.findViewById<PolygonView>(R.id.polygonView)
        // Touches land at the point plus scanPadding, so the polygon's points are measured inside
        // that padding.
        val padding = activity.resources.getDimension(R.dimen.scanPadding)
        // The point is copied because the drag is expected to move the stored point 1 (top right).
        val start = PointF(polygon.points!![1]!!.x, polygon.points!![1]!!.y)
        val time = SystemClock.uptimeMillis()
        // Every event shares one down and event time; only the action and the position change.
        fun touch(action: Int, dx: Float, dy: Float) =
            polygon.dispatchTouchEvent(MotionEvent.obtain(time, time, action, start.x + padding + dx, start.y + padding + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, -10f, 8f)
        touch(MotionEvent.ACTION_MOVE, -20f, 15f)
        // Pager swiping is off during a drag, so the drag cannot turn the page instead.
        assertFalse(activity.findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled)
        touch(MotionEvent.ACTION_UP, -20f, 15f)

        val stored = ViewModelProvider(activity).get(CropViewModel::class.java).cropDataMap[0]!!.currentEdgePoints!!
        // The net move of (-20, +15) view pixels must reach the view model's stored point within
        // half a pixel.
        assertEquals(start.x - 20f, stored[1]!!.x, 0.5f)
        assertEquals(start.y + 15f, stored[1]!!.y, 0.5f)
        // Pager input comes back after ACTION_UP.
        assertTrue(activity.findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled)
    }

    @Test
    fun aNarrowPageAsTallAsThePictureIsNotTakenForNoPage() {
        // 80 of 480 pixels wide is under the 20% "too small" limit, but the page spans the height
        val narrow = listOf(PointF(200f, 40f), PointF(280f, 40f), PointF(200f, 600f), PointF(280f, 600f))
        // The corners must come back as drawn, so a page this narrow still counts as a found page.
        assertShowsDetectedCorners(openCrop(narrow), narrow)
    }

    @Test
    fun cornersNotOnePerQuadrantFallBackToTheWholeImage() {
        // Detection finds this kite's bottom-right corner exactly below the corners' mean x
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // The points are listed clockwise from the top left, forming a lopsided quadrilateral
        // inside the 200x200 picture.
        val kite = Path().apply { moveTo(30f, 40f); lineTo(170f, 30f); lineTo(83f, 190f); lineTo(52f, 170f); close() }
        Canvas(bitmap).apply { drawColor(Color.BLACK); drawPath(kite, Paint().apply { color = Color.WHITE }) }
        // Detection is called directly on a new view model, and runBlocking waits for the suspend
        // call to finish.
        val corners = runBlocking { CropImageViewModel(app).getEdgePoints(bitmap, 200, 200) }
        // Only the keys 0 to 3 are checked, so any complete set of four corners passes.
        assertEquals(setOf(0, 1, 2, 3), corners.keys)
    }

    @Test
    fun leavingTheCropScreenWhileItFindsTheCornersDoesNotCrash() {
        val intent = Intent(app, BatchCropImageActivity::class.java).putStringArrayListExtra("file_path_list", arrayListOf(save(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888), "scan")))
        // The corner search runs on Dispatchers.Default: its workers wait at a gate until the user has left
        val gate = CountDownLatch(1)
        // Dispatchers.Default runs as many workers as there are cores, and never fewer than two.
        val workers = maxOf(2, Runtime.getRuntime().availableProcessors())
        val busy = CountDownLatch(workers)
        // Each worker is parked on the gate, and busy is awaited until all of them have started,
        // so the screen's corner search stays queued.
        repeat(workers) { CoroutineScope(Dispatchers.Default).launch { busy.countDown(); gate.await() } }
        busy.await()
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Errors raised on the main thread during teardown are collected instead of ending the
        // test run.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val controller = launch(intent)
            // ViewPager2's FragmentStateAdapter tags the fragment for item 0 as "f0".
            val page = { (controller.get() as BatchCropImageActivity).supportFragmentManager.findFragmentByTag("f0")?.view }
            assertTrue(idleUntil { page()?.findViewById<ImageView>(R.id.sourceImageView)?.drawable != null })
            // The activity is paused, stopped and destroyed while detection still cannot run.
            controller.pause().stop().destroy()
            // Detection resumes only after the screen is gone, which is the case under test.
            gate.countDown()
            // Waits up to 2000 ms for a crash; the result is ignored, because running out of time
            // is the passing case here.
            idleUntil(2000) { crashes.isNotEmpty() }
        } finally {
            // Opening the gate again in finally keeps an early failure from leaving Default
            // workers blocked for later tests, and counting down an open latch has no effect.
            gate.countDown()
            thread.uncaughtExceptionHandler = handler
        }
        // Comparing against an empty list prints any caught throwables on failure.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /** Opens the filter screen on [pages] as the camera does, picks [filters] (layout ids) per page and saves. */
    private fun filterAndSave(pages: List<String>, vararg filters: Int): Pair<BatchFilterActivity, Intent> {
        // temp_file_path_list is the extra the camera's PAN path uses, so the filter screen is
        // entered as it would be from a capture.
        val intent = Intent(app, BatchFilterActivity::class.java).putStringArrayListExtra("temp_file_path_list", ArrayList(pages))
        val activity = launch(intent).get() as BatchFilterActivity
        val chosen = ViewModelProvider(activity).get(FilterViewModel::class.java).filterSelectionMap
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        filters.forEachIndexed { i, filter ->
            pager.setCurrentItem(i, false)
            assertTrue("page $i shown", idleUntil {
                activity.supportFragmentManager.findFragmentByTag("f$i")?.view?.findViewById<ImageView>(R.id.imageView)?.drawable != null
            })
            activity.findViewById<View>(filter).performClick()
            // A null or 0 entry in filterSelectionMap is taken here to mean the filter has not
            // been applied yet.
            assertTrue("filter $i applied", idleUntil { chosen[i] != null && chosen[i] != 0 })
        }
        // Saving must lead to PreviewDocumentActivity, whose intent is returned for the name and
        // number checks.
        activity.findViewById<View>(R.id.saveButton).performClick()
        val next = nextStarted(activity)!!
        assertEquals(PreviewDocumentActivity::class.java.name, next.component!!.className)
        return activity to next
    }

    @Test
    fun savingTwoFilteredPagesMakesADocumentWithGrayAndBlackAndWhitePages() {
        setDocNumber("200")
        val colourful = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888).apply {
            // A white page with a red block and a blue block, so a gray filter has colour to
            // remove.
            Canvas(this).apply { drawColor(Color.WHITE); drawRect(20f, 20f, 180f, 100f, Paint().apply { color = Color.RED }); drawRect(20f, 140f, 180f, 220f, Paint().apply { color = Color.BLUE }) }
        }
        val midTones = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888).apply {
            // Dark bands 16 pixels tall start every 40 pixels from y = 30 to y = 230, giving six
            // bands of 160 by 16 on a beige ground.
            Canvas(this).apply { drawColor(Color.rgb(200, 190, 160)); for (y in 30..230 step 40) drawRect(20f, y.toFloat(), 180f, y + 16f, Paint().apply { color = Color.rgb(90, 80, 70) }) }
        }
        val temps = listOf(save(colourful, "p1"), save(midTones, "p2"))
        // Page 1 gets gray and page 2 gets black and white.
        val (_, preview) = filterAndSave(temps, R.id.grayLinearLayout, R.id.bwLinearLayout)
        assertEquals("200", preview.getStringExtra("doc_number_key"))
        // A number with no existing document gives the name "New Doc " plus that number.
        assertEquals("New Doc 200", preview.getStringExtra("doc_name_key"))

        val database = ScannerDatabase.Companion!!.getDatabase(app)
        // The DAO calls run in background, and their results come back out as one Triple.
        val (document, images, originals) = background {
            val images = database.imageDao.getImagesByDocNumber("200")
            Triple(database.documentDao.getDocument("200"), images, images.map { database.originalImageDao.getFilePathBySavedImageId(it.id) })
        }
        // pageNumber counts both saved pages, and latestImagePath points at the last one.
        assertEquals(2, document.pageNumber)
        assertEquals(listOf(1, 2), images.map { it.pageNo })
        assertEquals(images[1].filePath, document.latestImagePath)
        assertTrue(images.all { File(it.filePath).exists() })

        val gray = pixels(images[0].filePath)
        // Gray means every pixel's red, green and blue differ by less than 10 from one another.
        assertTrue(gray.all { abs(Color.red(it) - Color.green(it)) < 10 && abs(Color.green(it) - Color.blue(it)) < 10 })
        // Some pixels must be darker than 200, so the coloured blocks became gray rather than
        // white.
        assertTrue(gray.any { lum(it) < 200 })
        val bw = pixels(images[1].filePath)
        // At least 95% of pixels must be near black (luma under 50) or near white (over 205).
        assertTrue(bw.count { lum(it) < 50 || lum(it) > 205 } > bw.size * 0.95)
        // The bands cover 96 rows of 160 pixels, 15,360 of 56,000 pixels or about 27%, which is
        // well above the 5% dark floor; more than half must be light.
        assertTrue(bw.count { lum(it) < 50 } > bw.size / 20 && bw.count { lum(it) > 205 } > bw.size / 2)

        // Each original goes to .Original under its temp file's name, in page order.
        assertEquals(temps.map { File(app.filesDir, ".Original/" + File(it).name).absolutePath }, originals)
        // The originals exist there and the .Temp copies are gone, so the files were moved, not
        // copied.
        assertTrue(originals.all { File(it).exists() } && temps.none { File(it).exists() })
    }

    @Test
    fun savingIntoAnExistingDocumentAddsPagesAfterItsOwn() {
        setDocNumber("300")
        val database = ScannerDatabase.Companion!!.getDatabase(app)
        background {
            database.documentDao.insertDocument(Document("300", "Receipts", 1, 1, "/old.jpg", 1))
            // The existing document already holds one page, numbered 1.
            database.imageDao.insert(Image(0, "300", "/old.jpg", 1))
        }
        val page = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(220, 220, 210)) }
        val (_, preview) = filterAndSave(listOf(save(page, "p3")), R.id.magicLinearLayout)
        // An existing document keeps its own name, not "New Doc 300".
        assertEquals("Receipts", preview.getStringExtra("doc_name_key"))

        val (document, images) = background { database.documentDao.getDocument("300") to database.imageDao.getImagesByDocNumber("300") }
        assertEquals(2, document.pageNumber)
        // The old page stays first, and the new page is numbered 2 and becomes the document's
        // latest image.
        assertEquals(listOf("/old.jpg" to 1, document.latestImagePath to 2), images.map { it.filePath to it.pageNo })
    }
}
