/*
 * Shows each cropped page of a scan batch in a pager and lets the user pick one of four looks per
 * page: original, magic colour, black-and-white or gray. Selecting a page restores that page's
 * stored choice from the view model and rebuilds small filter previews from a 93x70 thumbnail.
 * Tapping a tile asks the visible page fragment to apply the filter while a blocking progress
 * dialog is shown. Save hands the shared path list, document number and mutable name to
 * SaveFilteredImagesTask, which filters the full-size files, writes JPEGs and then runs
 * FinalizeSaveTask. Those tasks read and fill this activity's internal fields, so onCreate must
 * set them before any save runs.
 */
package com.evretix.easycamscanner.filter.view

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import app.ViewIds
import app.filter.adapter.FilterPagerAdapter
import app.filter.viewmodel.FilterViewModel
import app.nudge.NudgeHelper
import app.util.DocumentType
import app.util.FileStorage
import co.invoid.scannerapp.nativecode.ImageNative
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.camera.view.CameraActivity
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.language.LanguageManager
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatchFilterActivity : AppCompatActivity() {

    /**
     * Native filter engine used both by the preview thumbnails and by the full-size save pass,
     * through the three get*Bmp methods.
     */
    private val imageNative = ImageNative()
    /**
     * Current page's 93x70 thumbnail. The page-change coroutine writes it before its child
     * coroutines start, and loadIntoView falls back to it when a filter yields null.
     */
    private lateinit var scaledBitmap: Bitmap
    /**
     * Non-cancellable, so the user cannot dismiss it while a filter or the save is running. The
     * tile handlers and SaveFilteredImagesTask show and dismiss it.
     */
    internal lateinit var progressDialog: ProgressDialog
    internal lateinit var fileUtils: FileStorage
    internal lateinit var database: ScannerDatabase
    internal lateinit var viewModel: FilterViewModel

    /**
     * Raw capture paths from the required temp_file_path_list extra; FinalizeSaveTask moves these
     * files into the originals folder.
     */
    internal lateinit var tempFilePathList: ArrayList<String>
    /**
     * Pages shown and saved, taken from file_path_list or from the temp list when that extra is
     * absent. Index i here is page i in the pager, in the filter map and in the save loop.
     */
    internal lateinit var croppedFilePathList: ArrayList<String>

    /**
     * FinalizeSaveTask fills this with the moved originals in temp-list order, then reads it by
     * index to link each saved page to its original.
     */
    internal val originalFilePathList = arrayListOf<String>()

    /**
     * When true, FinalizeSaveTask replaces the page held in docImage instead of appending pages.
     */
    internal var comingFromEdit = false
    /**
     * When true, back only closes this screen instead of reopening the camera.
     */
    private var comingFromCrop = false

    /**
     * Selects the default document name in FinalizeSaveTask; null keeps the New Doc name.
     */
    internal var documentType: DocumentType? = null

    internal var docImage: Image? = null

    // Loads the filter thumbnails of the selected page; a newer selection cancels it.
    private var thumbnailJob: Job? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.changeLanguage(newBase, LanguageManager.getSelectedLanguage(newBase)))
    }

    override fun onBackPressed() {
        if (!comingFromCrop) startActivity(Intent(this, CameraActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_filter)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        // Read before the doc-number check below, because that check exits through onBackPressed,
        // which depends on this flag.
        comingFromCrop = intent.getBooleanExtra("coming_from_crop", false)
        comingFromEdit = intent.getBooleanExtra("coming_from_edit", false)
        documentType = intent.getSerializableExtra("document_type") as DocumentType?
        docImage = intent.getParcelableExtra("doc_image_key")

        val sharedPref = getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE)
        val docNumber = sharedPref.getString("doc_number_key", null)
        // Without a stored document number there is nothing to save into, so the screen exits
        // before any view or field below is set up.
        if (docNumber == null) {
            Toast.makeText(applicationContext, "Error, please try again!", Toast.LENGTH_SHORT).show()
            onBackPressed()
            return
        }
        // Held in a mutable box so FinalizeSaveTask can swap in an existing or type-based name and
        // SaveFilteredImagesTask can pass the final value to the preview screen. For example, doc
        // number 7 starts as New Doc 7.
        val docName = Ref.ObjectRef<String>()
        docName.element = "New Doc $docNumber"
        viewModel = ViewModelProvider(this)[FilterViewModel::class.java]
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.loading))
        fileUtils = FileStorage(this)
        database = ScannerDatabase.Companion!!.getDatabase(applicationContext)
        // The !! makes a missing temp list crash here rather than later during the save.
        tempFilePathList = intent.getStringArrayListExtra("temp_file_path_list")!!

        croppedFilePathList = intent.getStringArrayListExtra("file_path_list")
            ?: tempFilePathList
        val pagerAdapter = FilterPagerAdapter(this, croppedFilePathList)
        findViewById<ViewPager2>(ViewIds.viewPager).apply {
            adapter = pagerAdapter
        }

        // Starts empty. WriteJpegTask appends each saved JPEG path in page order, and
        // FinalizeSaveTask reads the list. Every save click reuses this same list object.
        val filePathList = ArrayList<String>(croppedFilePathList.size)
        // A counter is of no use for a single page, so it is hidden but keeps its layout space.
        if (croppedFilePathList.size == 1) {
            findViewById<TextView>(ViewIds.countTextView).visibility = View.INVISIBLE
        }
        findViewById<ViewPager2>(ViewIds.viewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Counter is one-based: position 2 of 5 pages reads 3/5.
                findViewById<TextView>(ViewIds.countTextView).text =
                    "${position + 1}/${croppedFilePathList.size}"

                // Restores the tile highlight from this page's stored filter: 0 or no entry means
                // original, 1 magic, 2 black-and-white and 3 gray. The save loop uses the same
                // codes. Any other value leaves the highlight unchanged.
                val filter = viewModel.filterSelectionMap[position]
                when (filter) {
                    0, null -> {
                        findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = true
                        findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = false
                    }
                    1 -> {
                        findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = true
                        findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = false
                    }
                    2 -> {
                        findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = true
                    }
                    3 -> {
                        findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = false
                        findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = true
                        findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = false
                    }
                }

                // Glide's get() blocks, so the 93x70 thumbnail is loaded on IO. The three filter
                // previews are then built in separate coroutines so that one slow filter does not
                // hold up the others. Selecting another page cancels all four.
                thumbnailJob?.cancel()
                thumbnailJob = lifecycleScope.launch {
                    val imagePath = croppedFilePathList[position]
                    // The shared field is assigned here, before the three children launch, so they
                    // and loadIntoView always find a ready thumbnail.
                    scaledBitmap = withContext(Dispatchers.IO) {
                        Glide.with(findViewById<ImageView>(ViewIds.originalImageView))
                            .asBitmap()
                            .load(imagePath).clone()
                            .submit(93, 70)
                            .get()
                    }
                    // Back on the main thread, because lifecycleScope coroutines resume there
                    // after withContext.
                    findViewById<ImageView>(ViewIds.originalImageView).setImageBitmap(scaledBitmap)

                    // The filter work runs on Dispatchers.Default inside the get*Bmp methods; only
                    // setting the image returns to this main-thread coroutine.
                    launch {
                        loadIntoView(
                            findViewById<ImageView>(ViewIds.magicImageView),
                            getMagicColorBmp(scaledBitmap)
                        )
                    }

                    launch {
                        loadIntoView(
                            findViewById<ImageView>(ViewIds.grayImageView),
                            getGrayBmp(scaledBitmap)
                        )
                    }

                    launch {
                        loadIntoView(
                            findViewById<ImageView>(ViewIds.bwImageView),
                            getBWBmp(scaledBitmap)
                        )
                    }
                }
            }
        })

        // Original needs no processing, so unlike the other tiles it skips the progress dialog.
        // The page fragment is looked up by the tag f plus the current position; if no fragment
        // has that tag, only the highlight changes.
        findViewById<RelativeLayout>(ViewIds.originalLinearLayout).setOnClickListener {
            findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = true
            findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = false

            val fragment =
                supportFragmentManager.findFragmentByTag("f${findViewById<ViewPager2>(ViewIds.viewPager).currentItem}") as? FilterImageFragment
            fragment?.showOriginal()
        }

        // The highlight moves first for instant feedback, then the dialog blocks input until the
        // fragment reports whether the magic filter was applied. If it was not, this tile is
        // switched off, and because the others were cleared above, no tile stays highlighted.
        findViewById<RelativeLayout>(ViewIds.magicLinearLayout).setOnClickListener {
            findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = true
            findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = false

            lifecycleScope.launch {
                progressDialog.show()
                val fragment =
                    supportFragmentManager.findFragmentByTag("f${findViewById<ViewPager2>(ViewIds.viewPager).currentItem}") as? FilterImageFragment
                // A page whose fragment is not found cannot be filtered, so the dialog is
                // dismissed and nothing else changes.
                if (fragment == null) {
                    progressDialog.dismiss()
                    return@launch
                }
                val applied = fragment.setMagicColorBmp()
                if (!applied) findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated =
                    false
                progressDialog.dismiss()
            }
        }

        // Same flow as the magic tile, but with the black-and-white filter.
        findViewById<RelativeLayout>(ViewIds.bwLinearLayout).setOnClickListener {
            findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = true

            lifecycleScope.launch {
                progressDialog.show()
                val fragment =
                    supportFragmentManager.findFragmentByTag("f${findViewById<ViewPager2>(ViewIds.viewPager).currentItem}") as? FilterImageFragment
                if (fragment == null) {
                    progressDialog.dismiss()
                    return@launch
                }
                val applied = fragment.setBWBmp()
                if (!applied) findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = false
                progressDialog.dismiss()
            }
        }

        // Same flow as the magic tile, but with the gray filter.
        findViewById<RelativeLayout>(ViewIds.grayLinearLayout).setOnClickListener {
            findViewById<RelativeLayout>(ViewIds.originalLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.magicLinearLayout).isActivated = false
            findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated = true
            findViewById<RelativeLayout>(ViewIds.bwLinearLayout).isActivated = false

            lifecycleScope.launch {
                progressDialog.show()
                val fragment =
                    supportFragmentManager.findFragmentByTag("f${findViewById<ViewPager2>(ViewIds.viewPager).currentItem}") as? FilterImageFragment
                if (fragment == null) {
                    progressDialog.dismiss()
                    return@launch
                }
                val applied = fragment.setGrayBmp()
                if (!applied) findViewById<RelativeLayout>(ViewIds.grayLinearLayout).isActivated =
                    false
                progressDialog.dismiss()
            }
        }


        // Save runs through SaveFilteredImagesTask with the shared path list, document number and
        // name box created above.
        findViewById<MaterialButton>(ViewIds.saveButton).setOnClickListener(
            SaveClickListener(
                this,
                pagerAdapter,
                filePathList,
                docNumber,
                docName
            )
        )
        // Shows the nudge under the key nude_filter; SaveFilteredImagesTask hides it with the same
        // key when saving starts.
        NudgeHelper.showNudge(
            "nude_filter",
            WeakReference<View>(findViewById<LinearLayout>(ViewIds.nudgeLinearLayout)),
            "translationY",
            0f,
            10f,
            0f
        )
    }

    /**
     * Runs the native magic-colour filter on Dispatchers.Default, off the main thread. A null
     * result means no filtered bitmap was produced, and callers then fall back to the input.
     */
    internal suspend fun getMagicColorBmp(bitmap: Bitmap): Bitmap? {
        return withContext(Dispatchers.Default) { imageNative.getMagicColorBitmap(bitmap) }
    }

    /**
     * Black-and-white counterpart of getMagicColorBmp, used for filter code 2.
     */
    internal suspend fun getBWBmp(bitmap: Bitmap): Bitmap? {
        return withContext(Dispatchers.Default) { imageNative.getBWBitmap(bitmap) }
    }

    /**
     * Gray counterpart of getMagicColorBmp, used for filter code 3.
     */
    internal suspend fun getGrayBmp(bitmap: Bitmap): Bitmap? {
        return withContext(Dispatchers.Default) { imageNative.getGrayBitmap(bitmap) }
    }

    /**
     * Shows the filtered preview, or the unfiltered thumbnail when the filter returned null, so a
     * failed filter still shows an image in its tile.
     */
    private fun loadIntoView(imageView: ImageView, bitmap: Bitmap?) {
        Glide.with(imageView)
            .load(bitmap ?: scaledBitmap)
            .into(imageView)
    }

    /**
     * Carries the activity, adapter, path list, number and name box, so each click can start a
     * fresh save task.
     */
    private class SaveClickListener(
        private val activity: BatchFilterActivity,
        private val pagerAdapter: FilterPagerAdapter,
        private val filePathList: ArrayList<String>,
        private val docNumber: String,
        private val docName: Ref.ObjectRef<String>
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // A new error flag for each click, so an earlier failed save does not block a retry.
            val error = Ref.BooleanRef()
            error.element = false
            // Runs on lifecycleScope, so leaving the screen cancels a save that is still in
            // progress at its next suspension point.
            activity.lifecycleScope.launch {
                SaveFilteredImagesTask(
                    activity,
                    pagerAdapter,
                    filePathList,
                    docNumber,
                    docName,
                    error
                ).run()
            }
        }
    }

    companion object {
    }
}
