/*
 * Shows the saved documents as a paged list and leads from it to scanning, PDF import, search,
 * sharing, deletion and in-app updates. onCreate wires the toolbar menu, the RecyclerView fed by
 * paged LiveData from the document DAO, the floating button, the import button and a hidden update
 * bottom sheet, then starts the rate prompt and the update check. onShareClicked fills
 * selectedDocName and selectedFilePaths, and the share-sheet callbacks read them afterwards. PDF
 * import moves from a storage permission request to a picker result with code 11, then to
 * pdfToImage, which renders the pages to JPEG files for the batch crop screen.
 */
package com.evretix.easycamscanner.main.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagedList
import androidx.paging.toLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.aboutapp.AboutAppActivity
import com.evretix.easycamscanner.appupdate.AppUpdateHelper
import com.evretix.easycamscanner.camera.view.CameraActivity
import com.evretix.easycamscanner.crop.view.BatchCropImageActivity
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.feedback.FeedbackActivity
import com.evretix.easycamscanner.language.LanguageManager
import com.evretix.easycamscanner.language.ChangeLanguageActivity
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import com.evretix.easycamscanner.search.SearchDocActivity
import app.document.adapter.DocumentAdapter
import app.nudge.NudgeHelper
import app.rate.RateUsManager
import app.share.ShareBottomSheet
import app.share.ShareUtils
import app.util.FileStorage
import app.util.ViewUtilsKt
import app.whatsnew.WhatsNew
import app.listener.DocumentListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_doc_list.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity is handed to DocumentAdapter and AppUpdateHelper as their listener, so the override
 * methods below are where list taps, share-sheet choices and update events arrive.
 */
class DocListActivity : AppCompatActivity(), DocumentListener, ShareBottomSheet.ShareListener,
    AppUpdateHelper.AppUpdateListener {

    /**
     * The sheet created by the latest onShareClicked. Each share option dismisses it before
     * acting. It stays null until the first share.
     */
    private var shareDialog: ShareBottomSheet? = null
    /**
     * A buffer shared by two flows. onShareClicked fills it with the chosen document's image
     * paths, and pdfToImage fills it with rendered page files. Each flow clears it first, so an
     * import replaces an earlier share selection. The share callbacks and permission result 14
     * read whatever it holds at that moment.
     */
    private val selectedFilePaths = ArrayList<String>()
    /**
     * Assigned only in onShareClicked. onPdfPasswordClick and onPdfClick read it, so they depend
     * on a share having been started first.
     */
    private lateinit var selectedDocName: String

    private lateinit var database: ScannerDatabase
    private lateinit var adapter: DocumentAdapter
    /**
     * A modal that cannot be cancelled. It is shown only while a delete or a PDF import runs off
     * the main thread.
     */
    private lateinit var progressDialog: ProgressDialog

    private lateinit var appUpdateHelper: AppUpdateHelper
    private lateinit var appUpdateBottomSheetBehaviour: BottomSheetBehavior<ConstraintLayout>
    /**
     * Stored by onUpdateAvailable. While it is null, the update button only hides the sheet.
     */
    private var appUpdateInfo: AppUpdateInfo? = null


    @SuppressLint("RestrictedApi", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doc_list)

        // Edge-to-edge setup by API level. From R the window stops fitting system windows. On P
        // and Q the layout flags let content run under the navigation bar. Example: API 28 gets
        // the translucent colour, API 29 a transparent one, API 30 and above take the first
        // branch. Below P nothing changes, and no inset listener is installed.
        val sdk = Build.VERSION.SDK_INT
        when {
            sdk >= Build.VERSION_CODES.R -> {
                window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                window.setDecorFitsSystemWindows(false)
                setupWindowInsets()
            }
            sdk >= Build.VERSION_CODES.P -> {
                when {
                    sdk == Build.VERSION_CODES.Q -> {
                        window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
                    }
                    else -> {
                        window.navigationBarColor = ContextCompat.getColor(this, R.color.translucentNavigationBarColor)
                    }
                }
                // The flags are ORed into the existing visibility so earlier flags are kept.
                // LAYOUT_STABLE keeps the content size steady while the bars change.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                setupWindowInsets()
            }
        }

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        (toolbar.menu as MenuBuilder).setOptionalIconsVisible(true)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when {
                    item.itemId == R.id.rate_action -> {
                        // The store page is built from this app's own package name and opened with
                        // ACTION_VIEW.
                        val browserIntent =
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                        startActivity(browserIntent)
                    }
                    item.itemId == R.id.feedback_action -> {
                        startActivity(Intent(this@DocListActivity, FeedbackActivity::class.java))
                    }
                    item.itemId == R.id.language_action -> {
                        startActivity(Intent(this@DocListActivity, ChangeLanguageActivity::class.java))
                    }
                    item.itemId == R.id.share_app_action -> {
                        NudgeHelper.hideNudge("nude_doc_list", WeakReference(nudgeLinearLayout2))
                        ShareUtils.shareApp(this@DocListActivity)
                    }
                    item.itemId == R.id.about_app_action -> {
                        startActivity(Intent(this@DocListActivity, AboutAppActivity::class.java))
                    }
                }
                // This runs for every item, including ids not matched above. Any menu tap
                // therefore hides the menu nudge, and returning true marks the click as handled.
                NudgeHelper.hideNudge("nudge_doc_list_menu", WeakReference(nudgeLinearLayout2))
                return true
            }
        })

        // The same database instance is used later for paging, image lookups and deletion.
        database = ScannerDatabase.Companion!!.getDatabase(applicationContext)
        adapter = DocumentAdapter(this)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // The sheet starts hidden, and only onUpdateAvailable expands it. The callback shows the
        // backdrop while the sheet is expanded or being dragged and hides it once the sheet is
        // hidden. Collapsed and settling states leave the backdrop as it was.
        appUpdateBottomSheetBehaviour = BottomSheetBehavior.from(appUpdateConstraintLayout)
        appUpdateBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
        appUpdateBottomSheetBehaviour.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_DRAGGING -> {
                        appUpdateBgFrameLayout.visibility = View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        appUpdateBgFrameLayout.visibility = View.GONE
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        updateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The sheet is hidden before the update starts. A tap while appUpdateInfo is still
                // null does nothing more.
                appUpdateBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
                appUpdateInfo?.let {
                    appUpdateHelper.startUpdate(it)
                }
            }
        })

        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.loading))

        // A positive dy (content moving up) shrinks the button to its icon. Any other dy,
        // including 0, extends it again. The isExtended checks avoid restarting the animation on
        // every scroll event.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) {
                    if (floatingActionButton.isExtended) {
                        floatingActionButton.shrink()
                    }
                } else {
                    if (floatingActionButton.isExtended.not()) {
                        floatingActionButton.extend()
                    }
                }
            }
        })

        // Pages of 20 rows load on demand. The observer follows the activity lifecycle, and each
        // change in the document table delivers a new PagedList.
        database.getDocumentDao().documents.toLiveData(20)
            .observe(this, object : Observer<PagedList<Document>> {
                override fun onChanged(pagedList: PagedList<Document>) {
                    adapter.submitList(pagedList)
                    // The empty state shows when the new list is empty (the adapter counts the old
                    // list until its diff ends). Every other case hides it.
                    if (pagedList.size == 0) {
                        noDocTextView.visibility = View.VISIBLE
                        noDocImageView.visibility = View.VISIBLE
                        return
                    }
                    noDocTextView.visibility = View.GONE
                    noDocImageView.visibility = View.GONE
                }
            })


        floatingActionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                NudgeHelper.hideNudge("nude_doc_list", WeakReference(nudgeLinearLayout))
                // Before the camera opens, every key in doc_shared_pref is cleared, including
                // doc_number_key, which pdfToImage writes. Without the permission the request uses
                // code 12, and onRequestPermissionsResult continues through resetAndOpenCamera.
                if (hasCameraPermission()) {
                    getSharedPreferences("doc_shared_pref", MODE_PRIVATE).edit().clear().apply()
                    startActivity(Intent(this@DocListActivity, CameraActivity::class.java))
                } else {
                    ActivityCompat.requestPermissions(this@DocListActivity, arrayOf(Manifest.permission.CAMERA), 12)
                }
            }
        })

        searchImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                NudgeHelper.hideNudge("nude_doc_list", WeakReference(nudgeLinearLayout2))
                startActivity(Intent(this@DocListActivity, SearchDocActivity::class.java))
            }
        })
        importPdfButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                NudgeHelper.hideNudge("nude_doc_list", WeakReference(nudgeLinearLayout2))
                // Reading needs READ_EXTERNAL_STORAGE. The picker result comes back as code 11 in
                // onActivityResult. A missing permission is requested with code 13, whose grant
                // opens the same picker.
                if (ContextCompat.checkSelfPermission(
                        this@DocListActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "application/pdf"
                    startActivityForResult(
                        intent,
                        11
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this@DocListActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        13
                    )
                }
            }
        })
        WhatsNew.Companion!!.show(this)

        // A WeakReference is passed so the rate and update helpers do not hold the activity
        // strongly. A NullPointerException from either call is caught and logged rather than
        // ending onCreate.
        val reference = WeakReference(this)
        try {
            RateUsManager.instance.requestReview(reference)
            appUpdateHelper = AppUpdateHelper(reference, this, this)
            appUpdateHelper.notifyIfUpdateAvailable()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        // Each nudge key here matches the key passed to hideNudge by the click handlers above.
        NudgeHelper.showNudge("nude_doc_list", WeakReference(nudgeLinearLayout), "translationY", -30.0f, -40.0f, -30.0f)
        NudgeHelper.showNudge("nudge_doc_list_menu", WeakReference(nudgeLinearLayout2), "translationY", 20.0f, 30.0f, 20.0f)
    }


    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasWriteStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    // Keeps the list and the update sheet clear of the navigation bar when drawing edge to edge.
    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                // The list's bottom padding is set to the navigation bar inset instead of added to
                // it, so repeated inset dispatches do not make it grow. The sheet gets 1.5 times
                // the inset. Example: an inset of 48 px gives 48 px on the list and 72 px on the
                // sheet. The other paddings are kept, and the insets are returned unchanged.
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.systemWindowInsets.bottom)
                findViewById<ConstraintLayout>(R.id.appUpdateConstraintLayout).setPadding(
                    appUpdateConstraintLayout.paddingLeft,
                    appUpdateConstraintLayout.paddingTop,
                    appUpdateConstraintLayout.paddingRight,
                    (insets.systemWindowInsets.bottom * 1.5).roundToInt()
                )
                return insets
            }
        })
    }

    /**
     * The base context is wrapped with the stored language before any resources are read, so every
     * getString in this activity uses that locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageManager.changeLanguage(newBase, LanguageManager.getSelectedLanguage(newBase))
        )
    }

    /**
     * Delegates with the name and paths saved by the last onShareClicked.
     */
    override fun onPdfPasswordClick() {
        shareDialog?.dismiss()
        ShareUtils.showPasswordDialogForPaths(
            this.lifecycleScope,
            this, selectedDocName, selectedFilePaths
        )
    }

    /**
     * Without write permission the request goes out with code 14, and its grant branch repeats
     * this same save using selectedFilePaths. The snackbar shows success or failure based on the
     * boolean that ShareUtils returns.
     */
    override fun onImageGalleryClick() {
        shareDialog?.dismiss()
        if (hasWriteStoragePermission()) {
            this.lifecycleScope.launch {
                val isSavedInGallery = ShareUtils.saveImagesToGalleryFromPaths(this@DocListActivity, selectedFilePaths)
                val message = when {
                    isSavedInGallery -> {
                        getString(R.string.images_saved_in_gallery)
                    }
                    else -> {
                        getString(R.string.error_saving_images_in_gallery)
                    }
                }
                Snackbar.make(toolbar, message, Snackbar.LENGTH_SHORT).show()
            }
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                14
            )
        }
    }

    override fun onPdfClick() {
        shareDialog?.dismiss()
        // The PDF is built from the paths collected in onShareClicked and titled with
        // selectedDocName.
        ShareUtils.sharePdfFromFilePathList(this.lifecycleScope, this, selectedDocName, selectedFilePaths)
    }

    override fun onImageClick() {
        shareDialog?.dismiss()
        // Shares the image files directly, with no PDF step.
        ShareUtils.shareImagesFromPaths(this, selectedFilePaths)
    }

    /**
     * A null document is ignored. The name is stored at once, while the paths are cleared and
     * refilled inside the coroutine. The DAO query runs on the IO dispatcher and its result is
     * added back on the main thread, before the sheet is shown. Each call builds a new sheet with
     * empty arguments and shows it under the share_dialog_fragment tag.
     */
    override fun onShareClicked(data: Document?) {
        data ?: return
        selectedDocName = data.docName
        this.lifecycleScope.launch {
            selectedFilePaths.clear()
            val filePathList = withContext(Dispatchers.IO) {
                val filePathList = ArrayList<String>()
                val uniqueFilePathList = ArrayList<Image>()
                database.getImageDao().getImagesByDocNumber(data.docNumber).forEach {
                    if (filePathList.add(it.filePath)) {
                        uniqueFilePathList.add(it)
                    }
                }
                filePathList
            }
            selectedFilePaths.addAll(filePathList)
            shareDialog = ShareBottomSheet.Companion!!.newInstance("", "")
            shareDialog?.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.CustomBottomSheetDialogTheme_AppBarColorStatusBar
            )
            shareDialog?.show(supportFragmentManager, "share_dialog_fragment")
        }
    }

    /**
     * The confirmation dialog cannot be cancelled. Only the buttons close it.
     */
    override fun onItemLongClicked(data: Any?) {
        data ?: return
        MaterialAlertDialogBuilder(this)
            .setCancelable(false)
            .setMessage(getString(R.string.sure_you_want_to_delete_doc))
            .setPositiveButton(
                getString(R.string.delete),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                        this@DocListActivity.lifecycleScope.launch {
                            // The progress dialog is shown on the main thread before the IO work
                            // and dismissed after withContext returns.
                            progressDialog.show()
                            withContext(Dispatchers.IO) {
                                data as Document
                                // Order matters. The image rows must still exist while their paths
                                // are read to delete the files, so deleteByDocNumber runs last.
                                // Swapping the last two steps would leave the image files on disk
                                // with nothing pointing to them. A file that is already gone makes
                                // delete return false without throwing.
                                database.getDocumentDao().deleteDocument(data)
                                database.getImageDao().getImagesByDocNumber(data.docNumber).forEach {
                                    File(it.filePath).delete()
                                }
                                database.getImageDao().deleteByDocNumber(data.docNumber)
                            }

                            progressDialog.dismiss()
                            Snackbar.make(
                                toolbar,
                                getString(R.string.document_deleted),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }

                    }
                })
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .show()

    }


    /**
     * Called from a lifecycleScope coroutine after the picker returns. The type comes from the
     * content resolver, and a null type arrives here as "", so it fails the check below.
     */
    suspend fun pdfToImage(data: Uri, type: String) {
        if (type != "application/pdf") {
            Snackbar.make(toolbar, getString(R.string.invalid_pdf_file), Snackbar.LENGTH_SHORT).show()
            return
        }
        progressDialog.show()
        val fileStorage = FileStorage(this)
        // Clearing first means only this PDF's pages reach the crop screen, and earlier share
        // paths are dropped.
        selectedFilePaths.clear()
        // If an exception stops the loop partway, the list is emptied, so an incomplete PDF is
        // reported as unreadable rather than cropped. A cancelled import goes no further.
        try {
            withContext(Dispatchers.IO) {
                val fileDescriptor =
                    getContentResolver().openAssetFileDescriptor(data, "r", null)
                // use closes the renderer before the descriptor it reads from, also when a page
                // fails.
                fileDescriptor?.use {
                    android.graphics.pdf.PdfRenderer(it.parcelFileDescriptor).use { pdfRenderer ->
                        // PdfRenderer allows only one open page at a time. use closes each page
                        // before the next openPage(i).
                        for (i in 0 until pdfRenderer.pageCount) {
                            pdfRenderer.openPage(i).use { page ->
                                // Small pages are rendered at double size
                                val (width, height) = when {
                                    page.width > 1500 -> page.width to page.height
                                    else -> page.width * 2 to page.height * 2
                                }
                                val bitmap =
                                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bitmap)
                                // The white fill gives the page a background before rendering.
                                // JPEG has no alpha channel, so transparent areas would not stay
                                // white without it.
                                canvas.drawColor(Color.WHITE)
                                canvas.drawBitmap(bitmap, 0f, 0f, null)
                                // With a null clip and a null transform, the page is scaled to
                                // fill the whole bitmap.
                                page.render(
                                    bitmap,
                                    null,
                                    null,
                                    android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                                )
                                // The name joins the current time in milliseconds with the page
                                // index, for example "<millis>_3". The index keeps pages rendered
                                // within the same millisecond from clashing.
                                val tempImageFile = fileStorage.getTempFile(
                                    "${System.currentTimeMillis()}" + "_$i",
                                    ".jpg"
                                )
                                // Each path is added only after its JPEG, at quality 75, has been
                                // written. The stream is closed when use ends.
                                FileOutputStream(tempImageFile).use { stream ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                                    selectedFilePaths.add(tempImageFile.absolutePath)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            selectedFilePaths.clear()
        } catch (e: IOException) {
            e.printStackTrace()
            selectedFilePaths.clear()
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            e.printStackTrace()
            selectedFilePaths.clear()
        }
        progressDialog.dismiss()
        when {
            // A PDF with zero pages, or a descriptor that comes back null, also leaves the list
            // empty and falls to the error branch.
            selectedFilePaths.size > 0 -> {
                // A new document number is taken from the current time and stored where the crop
                // flow can read it. The activity then finishes, so this list is not left behind
                // the crop screen.
                val docNumber = "${System.currentTimeMillis()}"
                getSharedPreferences("doc_shared_pref", MODE_PRIVATE).edit()
                    .putString("doc_number_key", docNumber).apply()
                startActivity(
                    Intent(this, BatchCropImageActivity::class.java)
                        .putExtra("coming_from_main", true)
                        .putStringArrayListExtra("file_path_list", selectedFilePaths)
                )
                finish()
            }
            else -> {
                Snackbar.make(
                    recyclerView,
                    getString(R.string.error_reading_pdf_file), Snackbar.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The same steps as the granted branch of the floating button, used once permission code 12
     * has been granted.
     */
    private fun resetAndOpenCamera() {
        NudgeHelper.hideNudge("nude_doc_list", WeakReference(nudgeLinearLayout))
        getSharedPreferences("doc_shared_pref", MODE_PRIVATE).edit().clear().apply()
        startActivity(Intent(this, CameraActivity::class.java))
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Codes map to camera (12), PDF read access (13) and gallery save (14). An empty
        // grantResults, as when the request is interrupted, counts as a denial. Other codes go to
        // the superclass.
        when (requestCode) {
            12 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resetAndOpenCamera()
                } else {
                    Snackbar.make(
                        recyclerView,
                        getString(R.string.camera_permission_denied),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
            13 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "application/pdf"
                    startActivityForResult(
                        intent,
                        11
                    )
                } else {
                    Snackbar.make(
                        recyclerView,
                        getString(R.string.storage_permission_denied), Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
            14 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this@DocListActivity.lifecycleScope.launch {
                        val isSavedInGallery =
                            ShareUtils.saveImagesToGalleryFromPaths(this@DocListActivity, selectedFilePaths)
                        val message = when {
                            isSavedInGallery -> {
                                getString(R.string.images_saved_in_gallery)
                            }
                            else -> {
                                getString(R.string.error_saving_images_in_gallery)
                            }
                        }
                        Snackbar.make(toolbar, message, Snackbar.LENGTH_SHORT).show()
                    }
                } else {
                    Snackbar.make(
                        recyclerView, getString(R.string.storage_permission_denied),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick has no data, so the method returns without any message. The try covers
        // only getType and the launch. Failures inside the coroutine are handled in pdfToImage.
        if (requestCode == 11) {
            try {
                val uri = data?.data ?: return
                val type = contentResolver.getType(uri)
                this@DocListActivity.lifecycleScope.launch {
                    pdfToImage(uri, type ?: "")
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Snackbar.make(toolbar, getString(R.string.error_getting_file), Snackbar.LENGTH_SHORT).show()
            } catch (e: NullPointerException) {
                e.printStackTrace()
                Snackbar.make(toolbar, getString(R.string.error_getting_file), Snackbar.LENGTH_SHORT).show()
            }
        } else if (requestCode == 60) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val snackbar =
                        Snackbar.make(toolbar, getString(R.string.downloading), Snackbar.LENGTH_INDEFINITE)
                    ViewUtilsKt.showColoredAction(snackbar, this@DocListActivity)
                    snackbar.show()
                }
                Activity.RESULT_FIRST_USER -> {
                    appUpdateHelper.checkAndStartUpdate()
                }
            }
        }
    }

    /**
     * The snackbar stays until dismissed, and its Install action asks the helper to complete the
     * downloaded update.
     */
    override fun onDownloaded() {
        val snackbar =
            Snackbar.make(toolbar, getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(getString(R.string.install), View.OnClickListener {
            appUpdateHelper.completeUpdate()
        })
        ViewUtilsKt.showColoredAction(snackbar, snackbar.context)
    }

    /**
     * A failure leads straight back to another check-and-start through the helper.
     */
    override fun onFailed() {
        appUpdateHelper.checkAndStartUpdate()
    }

    override fun onUpdateAvailable(appUpdateInfo: AppUpdateInfo) {
        // Expanding the sheet fires its callback, which shows the backdrop. The info is stored for
        // the update button.
        appUpdateBottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
        this.appUpdateInfo = appUpdateInfo
    }

    override fun onItemClicked(data: Any?) {
        // Only a Document opens the preview, carrying its name and number as extras. Any other
        // value, null included, is ignored.
        when (data) {
            is Document -> {
                startActivity(
                    Intent(this, PreviewDocumentActivity::class.java).putExtra(
                        "doc_name_key",
                        data.docName
                    )

                        .putExtra("doc_number_key", data.docNumber)
                )
            }
        }
    }

    override fun onBackPressed() {

        // While the update sheet is expanded, the first back press only hides it. In any other
        // sheet state, back behaves as usual.
        if (appUpdateBottomSheetBehaviour.state == BottomSheetBehavior.STATE_EXPANDED) {
            appUpdateBottomSheetBehaviour.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        super.onBackPressed()
    }

}
