/*
 * Tests the screen that places a signature on a page image by driving it with clicks and synthetic
 * touches, then inspecting the files it writes. jpeg() and signaturePhoto() write the inputs,
 * open() launches the activity on a page and waits for the image to load, and touch() sends single
 * motion events. The first test stores a processed signature, drags it, and checks that the saved
 * page is dark only inside the dragged box. The second feeds a camera result back and checks that
 * the stored signature is a PNG of opaque ink on a transparent background.
 */
package com.evretix.easycamscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.camera.view.CameraActivity
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.db.Signature
import com.evretix.easycamscanner.signature.AddSignatureActivity
import com.evretix.easycamscanner.signature.image.AddSignatureViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignatureTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fetched on every access rather than kept, so each use gets whatever getDatabase returns at
     * that moment.
     */
    private val database get() = ScannerDatabase.Companion!!.getDatabase(app)

    @After
    fun closeDatabase() = forgetDatabase()

    /**
     * Paints the whole bitmap white, lets the caller draw over it, then writes it as a JPEG at
     * quality 95 under filesDir.
     */
    private fun jpeg(name: String, width: Int, height: Int, draw: Canvas.() -> Unit = {}): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.WHITE); draw() }
        return File(app.filesDir, name).also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** Ink strokes on white paper, away from the edges, as the camera gives them. */
    private fun signaturePhoto() = jpeg("sign.jpg", 300, 120) {
        // Two 8 px strokes meet at (140, 30). The tests later sample that point as ink and sample
        // (5, 5) and (290, 110) as background.
        val ink = Paint().apply { color = Color.rgb(20, 20, 40); strokeWidth = 8f }
        drawLine(40f, 80f, 140f, 30f, ink)
        drawLine(140f, 30f, 260f, 90f, ink)
    }

    private fun open(page: File): AddSignatureActivity {
        val intent = Intent(app, AddSignatureActivity::class.java).putExtra("image_path_key", page.absolutePath)
        val activity = Robolectric.buildActivity(AddSignatureActivity::class.java, intent).setup().get()
        // Waits for both a drawable and a non-zero width, because the test later reads this view's
        // imageMatrix to map screen positions to file pixels.
        assertTrue(idleUntil { activity.findViewById<ImageView>(R.id.pageImageView).run { drawable != null && width > 0 } })
        return activity
    }

    /**
     * Each call builds one event stamped with the current uptime and sends it straight to the
     * given view.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun tappedAndDraggedSignatureIsDrawnInItsBoxOnThePage() {
        // Runs the photo through the view model directly, saves the result as a PNG and stores it
        // as the only signature row, so the list has exactly one item.
        val processed = runBlocking { AddSignatureViewModel(app).getProcessedSignature(signaturePhoto().absolutePath) }
        val signFile = File(app.filesDir, "saved.png").also { f -> f.outputStream().use { processed.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        background { database.signatureDao.insert(Signature(0, signFile.absolutePath, 1)) }
        val page = jpeg("page.jpg", 400, 600)

        val activity = open(page)
        val list = activity.findViewById<RecyclerView>(R.id.signRecyclerView)
        assertTrue(idleUntil { list.findViewHolderForAdapterPosition(0) != null })
        // Clicking the first list item shows the signature overlay on the page.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageView).performClick()
        val sign = activity.findViewById<ImageView>(R.id.signImageView)
        assertEquals(View.VISIBLE, sign.visibility)
        val placedAt = sign.translationX to sign.translationY
        // A drag from (100, 100) to (80, 75) moves by (-20, -25), and the translation must shift
        // by exactly that amount.
        touch(sign, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(sign, MotionEvent.ACTION_MOVE, 80f, 75f)
        touch(sign, MotionEvent.ACTION_UP, 80f, 75f)
        assertEquals(placedAt.first - 20f, sign.translationX, 0.01f)
        assertEquals(placedAt.second - 25f, sign.translationY, 0.01f)
        // The signature's box on screen, in the page file's pixels.
        val box = RectF(sign.translationX, sign.translationY, sign.translationX + sign.layoutParams.width, sign.translationY + sign.layoutParams.height)
        // Inverting the page view's image matrix undoes its scaling and offset, so mapRect turns
        // view coordinates into file coordinates.
        Matrix().also { activity.findViewById<ImageView>(R.id.pageImageView).imageMatrix.invert(it) }.mapRect(box)

        activity.findViewById<View>(R.id.doneButton).performClick()
        assertTrue(idleUntil { activity.isFinishing })
        // Done must save the page and finish with RESULT_OK before the file is read back.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The page is read from its original path, so the signature must have been written over
        // the source file.
        val signed = BitmapFactory.decodeFile(page.absolutePath)
        var inside = 0
        var outside = 0
        // Only pixels with luminance at or below 0.4 count. A dark pixel inside the box counts as
        // inside. A dark pixel within a 3 px band around the box counts as neither, so blur at the
        // border cannot fail the check.
        for (y in 0 until signed.height) for (x in 0 until signed.width) {
            if (Color.luminance(signed.getPixel(x, y)) > 0.4f) continue
            if (box.contains(x.toFloat(), y.toFloat())) inside++
            else if (!RectF(box).apply { inset(-3f, -3f) }.contains(x.toFloat(), y.toFloat())) outside++
        }
        // More than 100 dark pixels in the box shows the strokes reached the page. None outside
        // shows they landed only where dragged.
        assertTrue("dark pixels in the box: $inside", inside > 100)
        assertEquals(0, outside)
    }

    @Test
    fun signatureFromCameraIsSavedAsInkOnTransparentPng() {
        val activity = open(jpeg("page.jpg", 400, 600))
        activity.findViewById<View>(R.id.addSignButton).performClick()
        // Add sign must start CameraActivity with is_coming_from_sign set to true.
        val camera = nextStarted(activity)!!
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        assertTrue(camera.getBooleanExtra("is_coming_from_sign", false))

        // Replays the camera's answer: RESULT_OK, with the signature photo's path under
        // image_path_key.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("image_path_key", signaturePhoto().absolutePath))
        var rows = emptyList<Signature>()
        // The row may not exist yet, so the table is re-read inside the wait until it is no longer
        // empty.
        assertTrue(idleUntil { rows = background { database.signatureDao.allSignatures }; rows.isNotEmpty() })
        assertEquals(1, rows.size)
        assertTrue(idleUntil { activity.findViewById<RecyclerView>(R.id.signRecyclerView).adapter!!.itemCount == 1 })
        val png = BitmapFactory.decodeFile(rows[0].filePath)
        assertTrue(rows[0].filePath.endsWith(".png"))
        // Corners far from the strokes must be fully transparent, showing the white paper was
        // removed. The stroke joint at (140, 30) must stay opaque and dark.
        assertEquals(0, Color.alpha(png.getPixel(5, 5)))
        assertEquals(0, Color.alpha(png.getPixel(290, 110)))
        val stroke = png.getPixel(140, 30)
        assertEquals(255, Color.alpha(stroke))
        assertTrue(Color.luminance(stroke) < 0.3f)
    }
}
