/*
 * Drives CameraActivity under Robolectric with a fixed picture file named by the camera.scene
 * property, and checks where each capture leads. Single shots go to cropping with unchanged
 * pixels, PAN shots are cut to the on-screen frame and go to filtering, and batch shots survive a
 * cancelled gallery pick. Before each test the camera permission is granted and doc_shared_pref is
 * wiped, and after each test the scene property is cleared. openCamera waits until the graphic
 * overlay has a real height, because frame placement and drawing depend on the overlay's size. The
 * signature case draws the overlay into a bitmap and reads alpha values to find where the spinner
 * disk landed.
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
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evretix.easycamscanner.camera.overlay.GraphicOverlay
import com.evretix.easycamscanner.camera.overlay.SignatureOverlay
import com.evretix.easycamscanner.camera.view.CameraActivity
import com.evretix.easycamscanner.crop.view.BatchCropImageActivity
import com.evretix.easycamscanner.filter.view.BatchFilterActivity
import app.util.DocumentType
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What the camera sees: a light page with a dark band, 600x800, as a JPEG. */
    private val scene: File by lazy {
        // The size of 600x800 is what the PAN test scales by when it converts overlay pixels into
        // picture pixels.
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        // A dark ground, a light page inset by 60 to 80 pixels and a blue band across the page
        // give the picture edges and colour.
        Canvas(bitmap).apply {
            drawColor(Color.rgb(40, 40, 40))
            drawRect(60f, 80f, 540f, 720f, Paint().apply { color = Color.rgb(235, 235, 230) })
            drawRect(60f, 300f, 540f, 360f, Paint().apply { color = Color.rgb(20, 60, 160) })
        }
        // Saved as a quality-95 JPEG in cacheDir on first use, once per test instance, because the
        // property below needs a path.
        File(app.cacheDir, "scene.jpg").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    @Before
    fun grantCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // commit() clears the store synchronously, so no document number saved earlier reaches
        // this test.
        app.getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After
    fun clearScene() {
        System.clearProperty("camera.scene")
    }

    private fun openCamera(): CameraActivity {
        val camera = Robolectric.buildActivity(CameraActivity::class.java, Intent(app, CameraActivity::class.java)).setup().get()
        // The overlay's height stays 0 until layout, and the draw and frame reads below need its
        // real size.
        idleUntil { camera.findViewById<GraphicOverlay>(R.id.graphicOverlay).height > 0 }
        return camera
    }

    private fun pixels(path: String): IntArray {
        val bitmap = BitmapFactory.decodeFile(path)
        // Copies every ARGB pixel row by row into one array, so two files compare equal only when
        // their sizes and all their pixels match.
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    }

    /** Whether this process still holds [path] open write-only, as a FileOutputStream opens it (Linux). */
    private fun isOpenForWriting(path: String) = File("/proc/self/fd").listFiles()!!.any { fd ->
        runCatching { Files.readSymbolicLink(fd.toPath()).toString() }.getOrNull() == File(path).canonicalPath &&
            File("/proc/self/fdinfo/${fd.name}").readLines()[1].substringAfter("flags:").trim().toInt(8) and 3 == 1
    }

    @Test
    fun singleCaptureGoesToCroppingWithTheScene() {
        // Set before the activity starts so the capture reads this file; without it a capture
        // fails as in captureWithNoSceneShowsError.
        System.setProperty("camera.scene", scene.absolutePath)
        val camera = openCamera()
        camera.findViewById<View>(R.id.captureButton).performClick()

        val next = nextStarted(camera)!!
        assertEquals(BatchCropImageActivity::class.java.name, next.component!!.className)
        val files = next.getStringArrayListExtra("file_path_list")!!
        assertEquals(1, files.size)
        // The comparison is pixel for pixel, so any resizing or change of the single shot on its
        // way to cropping would fail here.
        assertArrayEquals(pixels(scene.absolutePath), pixels(files[0]))
    }

    @Test
    fun panCaptureIsCroppedToTheFrameAndOpensFilter() {
        System.setProperty("camera.scene", scene.absolutePath)
        val camera = openCamera()
        // Selecting the third tab is what leads to DocumentType.PAN further down.
        camera.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        // The Gallery word is hidden with its button
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(R.id.galleryButton, R.id.galleryTextView).map { camera.findViewById<View>(it).visibility })
        camera.findViewById<View>(R.id.panTextView).performClick()
        // The frame is placed when the overlay is drawn, as on a screen.
        val overlay = camera.findViewById<GraphicOverlay>(R.id.graphicOverlay)
        // The bitmap has exactly the overlay's size, so frameRect stays in overlay pixels, which
        // are the units the size checks below convert from.
        overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
        val frame = overlay.documentGraphic!!.frameRect
        camera.findViewById<View>(R.id.captureButton).performClick()

        val next = nextStarted(camera)!!
        assertEquals(BatchFilterActivity::class.java.name, next.component!!.className)
        assertEquals(DocumentType.PAN, next.getSerializableExtra("document_type"))
        val files = next.getStringArrayListExtra("temp_file_path_list")!!
        assertEquals(1, files.size)
        val picture = BitmapFactory.decodeFile(files[0])
        // The picture's width must equal the frame's width times 600 over the overlay's width,
        // within one pixel for rounding; for example, a 300-pixel frame on a 400-pixel overlay
        // gives 450.
        assertTrue(abs(picture.width - frame.width() * 600 / overlay.width) <= 1)
        assertTrue(abs(picture.height - frame.height() * 800 / overlay.height) <= 1)
        // The saved crop must no longer be open for writing by the time the next screen is
        // started.
        assertFalse(isOpenForWriting(files[0]))
    }

    @Test
    fun cancellingTheGalleryInBatchModeKeepsTheShots() {
        System.setProperty("camera.scene", scene.absolutePath)
        // With storage permission granted, the gallery button opens the picker directly instead of
        // asking for permission first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val camera = openCamera()
        camera.findViewById<View>(R.id.singleBatchImageButton).performClick()
        // Captures wait while the "Batch mode" label shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        camera.findViewById<View>(R.id.captureButton).performClick()
        // The counter reading "1" confirms the shot is held in the batch before the gallery is
        // opened.
        assertTrue(idleUntil { camera.findViewById<TextView>(R.id.batchCountTextView).text == "1" })

        camera.findViewById<View>(R.id.galleryButton).performClick()
        val picker = shadowOf(camera).nextStartedActivityForResult
        // A RESULT_CANCELED result with no data is what the screen receives when the user backs
        // out of the picker.
        shadowOf(camera).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        // No toast is shown, so a cancelled pick is not treated as an error.
        assertNull(ShadowToast.getTextOfLatestToast())
        camera.findViewById<View>(R.id.batchCardView).performClick()
        // The batch card still hands on the one earlier shot.
        assertEquals(1, nextStarted(camera)!!.getStringArrayListExtra("file_path_list")!!.size)
    }

    /**
     * The qualifier fixes the screen size, so the overlay's dimensions and the signature frame's
     * position are the same on every run.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun signatureFrameAboveTheCentreKeepsTheSpinnerDiskOnItsArc() {
        val overlay = openCamera().findViewById<GraphicOverlay>(R.id.graphicOverlay)
        // The overlay is added by hand and started, so the spinner is drawn on the next draw call.
        val sign = SignatureOverlay(overlay, false).apply { startAnimation() }
        overlay.addGraphic(sign)
        val screen = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(screen))
        // Inside the cleared frame, the dark disk lies behind the arc at the frame's centre, not at the overlay's
        val alpha = { y: Float -> Color.alpha(screen.getPixel(overlay.width / 2, y.toInt())) }
        // The frame's centre must be opaque because the disk is there, while the overlay's centre
        // must be clear because it holds no disk.
        assertEquals(listOf(true, false), listOf(alpha(sign.frameRect.centerY()) > 0, alpha(overlay.height / 2f) > 0))
    }

    @Test
    fun captureWithNoSceneShowsError() {
        // No scene property is set, so the capture has no picture to return.
        val camera = openCamera()
        camera.findViewById<View>(R.id.captureButton).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.error_taking_picture), ShadowToast.getTextOfLatestToast())
        // No activity is started, so a failed capture never moves on to the next screen.
        assertNull(shadowOf(camera).nextStartedActivity)
    }
}
