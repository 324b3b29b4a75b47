/*
 * Drives the document preview's share sheet end to end and checks each output from outside the
 * app. share() stores a two-page document and its JPEG files, launches the preview, opens the
 * share sheet and clicks one button. sharedPdf() reads the chooser the activity started and pulls
 * the PDF back through its content URI. The tests cover the plain PDF's pages, the password dialog
 * and encryption, and the gallery export recorded by MediaProvider. Provider roots are forgotten
 * before each test and the database after it, so every test starts from the same state.
 */
package com.evretix.easycamscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore.Images.Media
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import com.evretix.easycamscanner.shadows.MediaProvider
import com.google.android.material.textfield.TextInputEditText
import com.itextpdf.text.PageSize
import com.itextpdf.text.exceptions.BadPasswordException
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfWriter
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two pages: p0.jpg is 300x400 (portrait) and p1.jpg is 500x300 (landscape), each paired with
     * a blank bitmap of that size. The files are written only when share() runs.
     */
    private val pages = listOf(300 to 400, 500 to 300).mapIndexed { i, (w, h) -> File(app.filesDir, ".Final/p$i.jpg") to Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }

    @Before
    fun forgetRoots() = forgetFileProviderRoots()

    @After
    fun closeDatabase() = forgetDatabase()

    /** Opens the preview of a stored two-page document and presses [button] in its share sheet. */
    private fun share(button: Int): AppCompatActivity {
        val database = ScannerDatabase.Companion!!.getDatabase(app)
        background {
            // The document row goes in before its images. The preview is opened below with the
            // same number "1" and name "Bills".
            database.documentDao.insertDocument(Document("1", "Bills", 1, 1, pages[1].first.path, 2))
            pages.forEachIndexed { i, (file, bitmap) ->
                file.parentFile!!.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // Page numbers start at 1 and follow list order, so p0.jpg is page 1.
                database.imageDao.insert(Image(0, "1", file.path, i + 1))
            }
        }
        val activity = launch(Intent(app, PreviewDocumentActivity::class.java).putExtra("doc_name_key", "Bills").putExtra("doc_number_key", "1")).get() as AppCompatActivity
        // Two list children means both page images are laid out before the menu is used.
        assertTrue(idleUntil { activity.findViewById<ViewGroup>(R.id.recyclerView).childCount == 2 })
        shadowOf(activity).clickMenuItem(R.id.share_action)
        var sheetButton: View? = null
        // The sheet's fragment and its view exist only after idling. The lookup therefore repeats
        // inside the wait until the requested button is found.
        assertTrue(idleUntil { sheetButton = activity.supportFragmentManager.findFragmentByTag("share_dialog_fragment")?.view?.findViewById(button); sheetButton != null })
        sheetButton!!.performClick()
        return activity
    }

    /** The PDF that the started share chooser sends, read through its content URI. */
    private fun sharedPdf(activity: Activity): ByteArray {
        // The started intent is the chooser, and the real ACTION_SEND travels inside it as
        // EXTRA_INTENT.
        val send = nextStarted(activity)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI must be a content URI from the app's own provider authority.
        assertEquals("content" to app.getString(R.string.my_authority_provider), uri.scheme to uri.authority)
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    @Test
    fun pdfHasOneA4PageHoldingAnImagePerPage() {
        val reader = PdfReader(sharedPdf(share(R.id.pdfButton)))
        assertEquals(2, reader.numberOfPages)
        for (page in 1..2) {
            // Both pages are A4, including the landscape 500x300 image, so the page size never
            // follows the image.
            assertEquals(PageSize.A4.width to PageSize.A4.height, reader.getPageSize(page).let { it.width to it.height })
            val objects = reader.getPageResources(page).getAsDict(PdfName.XOBJECT)!!
            // Each page holds exactly one XObject, and its subtype is Image.
            assertEquals(listOf(PdfName.IMAGE), objects.keys.map { objects.getAsStream(it).getAsName(PdfName.SUBTYPE) })
        }
    }

    @Test
    fun passwordDialogNeedsAPasswordAndThePdfOpensOnlyWithIt() {
        val activity = share(R.id.pdfPasswordButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val password = dialog.findViewById<TextInputEditText>(R.id.passwordEditText)!!
        // Pressing Continue with the field empty must set the invalid-password error and keep the
        // dialog open.
        dialog.findViewById<Button>(R.id.continueButton)!!.performClick()
        assertEquals(app.getString(R.string.invalid_password), password.error)
        assertTrue(dialog.isShowing)

        password.setText("s3cret")
        dialog.findViewById<Button>(R.id.continueButton)!!.performClick()
        val pdf = sharedPdf(activity)
        // Without the password the file cannot be opened at all.
        assertThrows(BadPasswordException::class.java) { PdfReader(pdf) }
        val reader = PdfReader(pdf, "s3cret".toByteArray())
        assertEquals(2, reader.numberOfPages)
        // AES with the metadata encrypted too, and the password gives no owner rights
        assertEquals(PdfWriter.ENCRYPTION_AES_128, reader.cryptoMode and 7)
        assertTrue(reader.isMetadataEncrypted && !reader.isOpenedWithFullPermissions)
    }

    @Test
    fun saveToGalleryWritesEachPageThroughTheMediaProvider() {
        // Registers the recording provider under MediaStore's authority and returns that same
        // instance, so its inserts, updates and files can be read afterwards.
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val root = share(R.id.imageGalleryButton).window.decorView
        val saved = app.getString(R.string.images_saved_in_gallery)
        // Walks the whole view tree, descending into every ViewGroup, looking for a TextView that
        // shows the saved message.
        fun shown(v: View): Boolean = (v as? TextView)?.text?.toString() == saved || (v is ViewGroup && (0 until v.childCount).any { shown(v.getChildAt(it)) })
        assertTrue(idleUntil { shown(root) })

        // There is one insert per page, in page order, keeping the file name and filing it under
        // Pictures/EasyCamScanner.
        assertEquals(pages.map { it.first.name to "Pictures/EasyCamScanner" }, media.inserts.map { it.getAsString(Media.DISPLAY_NAME) to it.getAsString(Media.RELATIVE_PATH) })
        // files keeps insertion order, so each copy pairs with its page. The bytes must equal the
        // source JPEG exactly, which means the images are copied rather than re-encoded.
        media.files.values.zip(pages).forEach { (copy, page) -> assertArrayEquals(page.first.readBytes(), copy.readBytes()) }
        // Every inserted row gets exactly one update, in the same order, and that update clears
        // IS_PENDING to 0.
        assertEquals(media.files.keys.map { it to 0 }, media.updates.map { (uri, values) -> uri to values.getAsInteger(Media.IS_PENDING) })
    }
}
