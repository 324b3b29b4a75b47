/*
 * Turns scanned images into things the user can send or keep: shared image streams, copies in the
 * public Pictures collection, or an A4 PDF (optionally password protected) that is then opened or
 * shared. Every entry point lives in the companion object and comes in pairs, one taking Image
 * records and one taking plain path strings, with matching steps. The password flow runs
 * showPasswordDialog, then sharePdf, then generatePdf, and each layer adds one UI step (input
 * dialog, progress dialog, chooser) around the layer below. Suspend functions do file work on
 * Dispatchers.IO and show dialogs and toasts on the caller's dispatcher, so callers must be on the
 * main thread. Files leave the app only as FileProvider URIs built from the authority string
 * resource.
 */
package app.share

import analytics.AnalyticsTracker
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import app.util.FileStorage
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.itextpdf.text.Chunk
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfWriter
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.db.Image
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Holds no state; all behaviour is in the companion object, so callers use
 * ShareUtils.shareImages(...) and similar without creating an instance.
 */
class ShareUtils {

    companion object{

        /**
         * Sends a fixed promotional text through the system chooser; it needs no files or
         * permissions, only an Activity to start the chooser from.
         */
        fun shareApp(activity: Activity){

            // The event is logged before the chooser opens, so it counts the attempt even if the
            // user backs out of the chooser.
            AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_app")

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Welcome to Bharat \uD83C\uDDEE\uD83C\uDDF3 ka ‘Free CamScanner’ ’s easiest and most secure phone scanner app\n" +
                        "\n" +
                        "https://play.google.com/store/apps/details?id=com.evretix.easycamscanner\n" +
                        "\n" +
                        "Camera based scanner gets a Desi but better, safer & most importantly ‘Made in India’ avtaar.\n" +
                        "\n" +
                        "Catering to all your document scanning needs, the app has the following distinguishing features \n" +
                        "\n" +
                        "✅ Easiest user experience\n" +
                        "✅ Auto crop\n" +
                        "✅ Quick & seamless document sharing\n" +
                        "✅ Fully Secured : No access to phone data\n" +
                        "✅ No watermark\n" +
                        "✅ Works offline\n" +
                        "✅ Document Storage & search Available"
            )
            shareIntent.type = "text/plain"
            // A null chooser title lets the system use its default heading.
            activity.startActivity(Intent.createChooser(shareIntent, null))
        }

        /**
         * Builds one content URI per image and sends them together. Example: three Image records
         * give a list of three URIs in the same order, and one ACTION_SEND_MULTIPLE intent carries
         * them.
         */
        fun shareImages(activity: Activity, imagesList: ArrayList<Image>){

            val list = ArrayList<Uri>()

            for (image in imagesList){
                val file = File(image.filePath)
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths, so one bad filePath aborts the whole share before any
                // analytics or chooser call.
                val uri = FileProvider.getUriForFile(activity,
                    activity.getString(R.string.my_authority_provider),
                    file)

               list.add(uri)
            }

            // Logged only after every URI was built, so a failed share is not counted.
            AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_image")

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND_MULTIPLE
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list)
            // The wildcard type lets receivers accept any image format in the list.
            shareIntent.type = "image/*"
            activity.startActivity(Intent.createChooser(shareIntent, "Share images to.."))
        }

        /**
         * Same steps as shareImages, but it takes raw path strings instead of Image records.
         */
        fun shareImagesFromPaths(activity: Activity, imagesList: ArrayList<String>){

            val list = ArrayList<Uri>()

            for (imagePath in imagesList){
                val file = File(imagePath)
                val uri = FileProvider.getUriForFile(activity,
                    activity.getString(R.string.my_authority_provider),
                    file)

                list.add(uri)
            }

            AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_image")

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND_MULTIPLE
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list)
            shareIntent.type = "image/*"
            activity.startActivity(Intent.createChooser(shareIntent, "Share images to.."))
        }

        /**
         * Copies each image into the public Pictures/<app name> folder and returns true when the
         * loop finishes, or false on IOException or NullPointerException. Any other exception
         * escapes, the dialog is not dismissed, and nothing is returned. An image whose MediaStore
         * insert returns null is skipped, and the method still reports true.
         */
        suspend fun saveImagesToGallery(activity: Activity, imagesList: ArrayList<Image>):Boolean{

            // The dialog is shown on the calling dispatcher before any IO, and it cannot be
            // cancelled, so the user waits for the whole batch.
            val pd = ProgressDialog(activity)
            pd.setCancelable(false)
            pd.setMessage(activity.getString(R.string.loading))
            pd.show()

            try {

                AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_image_gallery")

                // From API 29, scoped storage blocks direct writes to public folders, so the copy
                // goes through MediaStore rows; older versions write the file directly and then
                // register it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 29
                    val collection =  MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    // RELATIVE_PATH is a folder path inside the volume, not an absolute path. It
                    // becomes, for example, "Pictures/" followed by the app name, and MediaStore
                    // creates the folder if needed.
                    val appFolder = Environment.DIRECTORY_PICTURES+"/" + activity.getString(R.string.app_name)

                    for (image in imagesList){

                        val file = File(image.filePath)

                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, appFolder)
                        // IS_PENDING = 1 keeps the new row hidden from other apps while its bytes
                        // are written, so a gallery never shows a half-written image.
                        values.put(MediaStore.Images.Media.IS_PENDING, 1)

                        // The insert only reserves an empty entry; the bytes are written in the
                        // next step.
                        val uri = activity.contentResolver.insert(collection, values)

                        if (uri != null) {
                            try {
                                withContext(Dispatchers.IO){
                                    // The whole file is read into memory and written on the IO
                                    // dispatcher, which keeps the main thread free for the
                                    // progress dialog.
                                    writeFileToUri(activity, uri, file)
                                }
                            } catch (ex: IOException) {
                                // The hidden entry that the write did not fill is removed.
                                activity.contentResolver.delete(uri, null, null)
                                // Rethrowing hands the error to the outer catch, which dismisses
                                // the dialog and returns false; images saved earlier in the loop
                                // stay in the gallery.
                                throw ex
                            }

                            values.clear()
                            values.put(MediaStore.Images.Media.IS_PENDING, 0)
                            // Clearing IS_PENDING after the write makes the image visible to other
                            // apps; the order insert, write, un-pend must hold.
                            activity.contentResolver.update(uri, values, null, null)
                        }
                    }

                } else {

                    // Before API 29, the app writes straight into the public Pictures directory,
                    // which needs storage permission at runtime.
                    val appFolder = File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name))

                    if (!appFolder.exists()) {
                        // The result of mkdir is not checked; if the folder is still missing, the
                        // FileOutputStream below throws an IOException and the method returns
                        // false.
                        appFolder.mkdir()
                    }

                    for (image in imagesList){

                        val file = File(image.filePath)
                        // The copy keeps the source file name, so a second save of the same image
                        // overwrites the earlier copy.
                        val appCopy = File(appFolder,file.name)

                        withContext(Dispatchers.IO){
                            // Both use blocks close the streams even when the copy throws.
                            FileInputStream(file).use { inputStream -> //stream of image from source file
                                FileOutputStream(appCopy).use { outputStream -> //stream to gallery file

                                    inputStream.copyTo(outputStream,1024)
                                }
                            }
                        }

                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        // The row points at the copied file through the _data column, so the media
                        // index shows it without a rescan; the MIME type is always image/jpeg,
                        // whatever the source format.
                        values.put("_data", appCopy.getAbsolutePath())
                        activity.contentResolver
                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    }
                }

                // Reached only after every image was handled; the dialog is dismissed on each
                // return path the catches cover.
                pd.dismiss()
                return true

            }catch (ex: IOException){
                pd.dismiss()
                return false
            }catch (ex: NullPointerException){
                pd.dismiss()
                return false
            }
        }

        /**
         * Same two-branch save as saveImagesToGallery, taking plain path strings; its results and
         * its skipped-null-insert behaviour are the same.
         */
        suspend fun saveImagesToGalleryFromPaths(activity: Activity, imagesList: ArrayList<String>):Boolean{

            val pd = ProgressDialog(activity)
            pd.setCancelable(false)
            pd.setMessage(activity.getString(R.string.loading))
            pd.show()

            try {

                AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_image_gallery")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // 29
                    val collection =  MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    // Target folder inside the primary external volume, the same one
                    // saveImagesToGallery uses, so both write into one gallery album.
                    val appFolder = Environment.DIRECTORY_PICTURES+"/" + activity.getString(R.string.app_name)

                    for (path in imagesList){

                        val file = File(path)

                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, appFolder)
                        values.put(MediaStore.Images.Media.IS_PENDING, 1)

                        val uri = activity.contentResolver.insert(collection, values)

                        if (uri != null) {
                            try {
                                withContext(Dispatchers.IO){
                                    writeFileToUri(activity, uri, file)
                                }
                            } catch (ex: IOException) {
                                // The hidden entry that the write did not fill is removed.
                                activity.contentResolver.delete(uri, null, null)
                                // Passed on to the outer catch, which returns false after
                                // dismissing the dialog.
                                throw ex
                            }

                            values.clear()
                            values.put(MediaStore.Images.Media.IS_PENDING, 0)
                            activity.contentResolver.update(uri, values, null, null)
                        }
                    }

                } else {

                    val appFolder = File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name))

                    if (!appFolder.exists()) {
                        appFolder.mkdir()
                    }

                    for (path in imagesList){

                        val file = File(path)
                        // A name clash with an earlier copy overwrites that file.
                        val appCopy = File(appFolder,file.name)

                        withContext(Dispatchers.IO){
                            FileInputStream(file).use { inputStream -> //stream of image from source file
                                FileOutputStream(appCopy).use { outputStream -> //stream to gallery file

                                    inputStream.copyTo(outputStream,1024)
                                }
                            }
                        }

                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        values.put("_data", appCopy.getAbsolutePath())
                        activity.contentResolver
                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    }
                }

                pd.dismiss()
                // Returns true even when some images were skipped because their insert returned
                // null.
                return true

            }catch (ex: IOException){
                pd.dismiss()
                return false
            }catch (ex: NullPointerException){
                pd.dismiss()
                return false
            }
        }

        /**
         * Renders each image on its own A4 page and returns the written file, or null after a
         * toast and deletion of the partial file when iText or IO fails. Other exceptions
         * propagate with the file left in place. password null gives an unencrypted PDF; a
         * non-null value is used as the open password.
         */
        suspend fun generatePdf(activity: Activity,
                                docName: String,
                                imagesList: ArrayList<Image>,
                                password: String?): File?{

            // FileStorage decides where docName's PDF lives; this method only fills and, on
            // failure, deletes that file.
            val fileStorage = FileStorage(activity)

            val pdfFile = fileStorage.getPdfFile(docName,".pdf")
            try {

                // The whole iText run, including reading the image files, happens on the IO
                // dispatcher; the catches below run back on the caller's dispatcher, where toasts
                // are allowed.
                withContext(Dispatchers.IO){
                    // A Document created without arguments uses A4, which is why the centering
                    // below measures against PageSize.A4.
                    val document = Document()
                    // The stream is closed even when a page fails.
                    FileOutputStream(pdfFile).use { stream ->
                        val writer = PdfWriter.getInstance(document, stream)

                        // iText accepts encryption only before document.open(). The UTF-8 password
                        // bytes are the user password; with no owner password iText sets a random one.
                        // AES-128 encrypts the pages and the metadata.
                        if (password != null){

                            // Only printing is granted to readers who open the file with the
                            // password.
                            writer.setEncryption(password.toByteArray(), null,
                                PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128)
                        }
                        // open the document
                        document.open()

                        for (image in imagesList) {
                            // Loads and decodes the image from disk; a missing or unreadable file
                            // raises IOException or an iText error, which reaches the catches
                            // below.
                            val img = com.itextpdf.text.Image.getInstance(image.filePath)
                            // fit the image into an A4 page and center it
                            img.scaleToFit(PageSize.A4.width, PageSize.A4.height)
                            // scaleToFit keeps the aspect ratio, and the offsets center the
                            // result. Example: on the 595 x 842 point A4 page, a 1000 x 2000 image
                            // scales by min(0.595, 0.421) to about 421 x 842, so x is about 87 and
                            // y is 0.
                            img.setAbsolutePosition((PageSize.A4.width - img.scaledWidth) / 2,
                                (PageSize.A4.height - img.scaledHeight) / 2)
                            // add the image
                            document.add(img)
                            // Forces a page break, so the next image starts on a fresh page.
                            document.add(Chunk.NEXTPAGE)
                        }

                        // Closing writes the PDF structure and encryption dictionary; it must run
                        // before the stream's use block closes the file.
                        document.close()
                    }
                }
            } catch (de: DocumentException) {
                // Removes the half-written file, so a caller never finds a broken PDF at that
                // path.
                pdfFile.delete()
                Toast.makeText(activity,
                    activity.getString(R.string.error_generating_pdf),
                    Toast.LENGTH_SHORT)
                    .show()
                return null
            } catch (ioe: IOException) {
                pdfFile.delete()
                Toast.makeText(activity,
                    activity.getString(R.string.error_generating_pdf),
                    Toast.LENGTH_SHORT)
                    .show()
                return null
            }

            // Reached only when document.close() completed inside the IO block.
            return pdfFile
        }

        /**
         * Same as generatePdf, but each image comes from a plain path string instead of an Image
         * record.
         */
        suspend fun generatePdfFromFilePathList(activity: Activity,
                                docName: String,
                                imagesList: ArrayList<String>,
                                password: String?): File?{

            val fileStorage = FileStorage(activity)
            val pdfFile = fileStorage.getPdfFile(docName,".pdf")

            try {
                withContext(Dispatchers.IO){
                    val document = Document()
                    // The stream is closed even when a page fails.
                    FileOutputStream(pdfFile).use { stream ->
                        val writer = PdfWriter.getInstance(document, stream)

                        // Encryption must be set before document.open(), with the same user
                        // password and AES-128 settings that generatePdf uses.
                        if (password != null){

                            writer.setEncryption(password.toByteArray(), null,
                                PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128)
                        }
                        // open the document
                        document.open()

                        for (imagePath in imagesList) {
                            // getInstance reads the file at the given path directly, so every
                            // entry must be a readable image file.
                            val img = com.itextpdf.text.Image.getInstance(imagePath)
                            // fit the image into an A4 page and center it
                            img.scaleToFit(PageSize.A4.width, PageSize.A4.height)
                            img.setAbsolutePosition((PageSize.A4.width - img.scaledWidth) / 2,
                                (PageSize.A4.height - img.scaledHeight) / 2)
                            // add the image
                            document.add(img)
                            document.add(Chunk.NEXTPAGE)
                        }

                        document.close()
                    }
                }
            } catch (de: DocumentException) {
                // The partial file is deleted and null tells sharePdfFromFilePathList not to open
                // a chooser.
                pdfFile.delete()
                Toast.makeText(activity,
                    activity.getString(R.string.error_generating_pdf),
                    Toast.LENGTH_SHORT)
                    .show()
                return null
            } catch (ioe: IOException) {
                pdfFile.delete()
                Toast.makeText(activity,
                    activity.getString(R.string.error_generating_pdf),
                    Toast.LENGTH_SHORT)
                    .show()
                return null
            }

            // The caller receives the same File that FileStorage chose, now filled.
            return pdfFile
        }

        /**
         * Fire-and-forget: it returns at once, and the coroutine in scope builds the PDF and then
         * offers viewers for it. Cancelling scope stops the work, and the dialog may stay on
         * screen.
         */
        fun generatePdfAndChooser(scope: CoroutineScope,
                                  activity: Activity,
                                  docName: String,
                                  imagesList: ArrayList<Image>,
                                  password: String? = null){

            scope.launch {

                // The dialog is created inside the coroutine, so the scope must run on the main
                // dispatcher.
                val pd = ProgressDialog(activity)
                pd.setCancelable(false)
                pd.setMessage(activity.getString(R.string.loading))
                pd.show()

                // Suspends until the PDF is written; a null result means the toast was already
                // shown and nothing more happens.
                val pdfFile: File? = generatePdf(activity,docName, imagesList, password)

                pd.dismiss()

                if (pdfFile != null){
                    //for opening pdf
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(FileProvider.getUriForFile(activity,
                        activity.getString(R.string.my_authority_provider),
                        pdfFile), "application/pdf")
                    // The viewer receives temporary read access to the FileProvider URI; without
                    // it the chosen app could not open the private file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    val chooser = Intent.createChooser(intent, "Open Pdf")
                    activity.startActivity(chooser)
                }
            }
        }

        /**
         * Like generatePdfAndChooser, but the finished PDF is sent with ACTION_SEND as an
         * attachment instead of opened for viewing.
         */
        fun sharePdf(scope: CoroutineScope,
                     activity: Activity,
                     docName: String,
                     imagesList: ArrayList<Image>,
                     password: String? = null){

            scope.launch {

                val pd = ProgressDialog(activity)
                pd.setCancelable(false)
                pd.setMessage(activity.getString(R.string.loading))
                pd.show()

                // Any non-null password here produces an encrypted file.
                val pdfFile: File? = generatePdf(activity,docName, imagesList, password)

                pd.dismiss()

                if (pdfFile != null){
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    // The PDF travels as EXTRA_STREAM, the content URI of the app-private file.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                        activity.getString(R.string.my_authority_provider),
                        pdfFile))
                    intent.type = "application/pdf"

                    //analytics
                    if (password == null){
                        // Analytics fire only after a successful build, and the event name shows
                        // whether the PDF was password protected.
                        AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_pdf")
                    }else{
                        AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_pdf_password")
                    }

                    // The file name serves as the chooser title.
                    activity.startActivity(Intent.createChooser(intent, pdfFile.name))
                }
            }
        }

        /**
         * Path-string counterpart of sharePdf, using generatePdfFromFilePathList.
         */
        fun sharePdfFromFilePathList(scope: CoroutineScope,
                     activity: Activity,
                     docName: String,
                     imagesList: ArrayList<String>,
                     password: String? = null){

            scope.launch {

                val pd = ProgressDialog(activity)
                pd.setCancelable(false)
                pd.setMessage(activity.getString(R.string.loading))
                pd.show()

                val pdfFile: File? = generatePdfFromFilePathList(activity,docName, imagesList, password)

                // Dismissed before the null check, so the dialog closes on failure too.
                pd.dismiss()

                if (pdfFile != null){
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                        activity.getString(R.string.my_authority_provider),
                        pdfFile))
                    intent.type = "application/pdf"

                    //analytics
                    if (password == null){
                        AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_pdf")
                    }else{
                        AnalyticsTracker.Companion!!.logShareEvent(activity.applicationContext,"share_pdf_password")
                    }

                    // Reached only for a non-null pdfFile, with the same chooser title rule as
                    // sharePdf.
                    activity.startActivity(Intent.createChooser(intent, pdfFile.name))
                }
            }
        }

        /**
         * Asks for a password and shares an encrypted PDF of the images. Only a non-empty trimmed
         * password proceeds, so this path never produces an unprotected file; the close button
         * dismisses the dialog without building anything.
         */
        fun showPasswordDialog(scope: CoroutineScope,
                               activity: Activity,
                               docName: String,
                               imagesList: ArrayList<Image>){

            val inflater = activity.layoutInflater
            // No parent is given because the view becomes the dialog's content through setView.
            val view = inflater.inflate(R.layout.pdf_password_layout, null)

            val continueButton = view.findViewById<Button>(R.id.continueButton)
            val closeImageButton = view.findViewById<ImageButton>(R.id.closeImageButton)
            val passwordEditText = view.findViewById<TextInputEditText>(R.id.passwordEditText)
            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

            // Not cancellable, so back presses and outside taps do not close it; only the close
            // button or a valid password does.
            val dialog = MaterialAlertDialogBuilder(activity).setView(view)
                .setCancelable(false)
                .create()

            dialog.show()

            closeImageButton.setOnClickListener {
                dialog.dismiss()
            }

            continueButton.setOnClickListener {
                // Leading and trailing spaces are removed. Example: "  ab1 " becomes "ab1", and a
                // field of only spaces becomes empty.
                val password = passwordEditText.text.toString().trim()

                if (password.length == 0){

                    passwordEditText.error = activity.getString(R.string.invalid_password)
                    // Leaves the dialog open with the field error shown, so the user can try
                    // again.
                    return@setOnClickListener
                }

                dialog.dismiss()

                continueButton.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE

                // The dialog has already closed; the progress dialog shown by sharePdf takes over
                // the waiting indication.
                sharePdf(scope,activity,docName,imagesList,password)
            }
        }

        /**
         * Same dialog and validation as showPasswordDialog, feeding path strings to
         * sharePdfFromFilePathList.
         */
        fun showPasswordDialogForPaths(scope: CoroutineScope,
                               activity: Activity,
                               docName: String,
                               imagesList: ArrayList<String>){

            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.pdf_password_layout, null)

            val continueButton = view.findViewById<Button>(R.id.continueButton)
            val closeImageButton = view.findViewById<ImageButton>(R.id.closeImageButton)
            val passwordEditText = view.findViewById<TextInputEditText>(R.id.passwordEditText)
            val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

            val dialog = MaterialAlertDialogBuilder(activity).setView(view)
                .setCancelable(false)
                .create()

            dialog.show()

            closeImageButton.setOnClickListener {
                dialog.dismiss()
            }

            continueButton.setOnClickListener {
                // Trimmed the same way as in showPasswordDialog, so an input of only spaces is
                // rejected.
                val password = passwordEditText.text.toString().trim()

                if (password.length == 0){

                    passwordEditText.error = activity.getString(R.string.invalid_password)
                    return@setOnClickListener
                }

                dialog.dismiss()

                continueButton.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE

                // Launches in scope and returns at once; the listener does not wait for the PDF.
                sharePdfFromFilePathList(scope,activity,docName,imagesList,password)
            }
        }

        /**
         * Copies the whole source file into a MediaStore entry. The "w" mode opens the entry for
         * writing, and pfd.use closes the descriptor, and with it the output, even when the write
         * throws. A null descriptor reaches the stream constructor, and the NullPointerException
         * is caught by the save methods' outer catch, which returns false.
         */
        private fun writeFileToUri(activity: Activity, uri: Uri, fileToWrite: File) {
            // openFileDescriptor throws FileNotFoundException, an IOException, when the URI cannot
            // be opened, which starts the callers' delete-and-rethrow path.
            val pfd = activity.contentResolver.openFileDescriptor(uri, "w")
            pfd.use { parcelFileDescriptor ->
                ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor).write(fileToWrite.readBytes())
            }
        }

    }
}
