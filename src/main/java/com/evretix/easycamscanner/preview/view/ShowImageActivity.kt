/*
 * Shows one saved document page full screen and sends it on to sharing, gallery saving, OCR,
 * signing and re-cropping. onCreate reads the Image and document name from the intent, puts the
 * page path into imagePaths, loads the file with Glide keyed by its modification time, and wires
 * the buttons. Share choices come back through the ShareListener callbacks, which dismiss the
 * sheet and pass imagePaths to ShareUtils. OCR text comes back through onTextDetected and is kept
 * for the next OCR sheet. A successful return from the signature screen reloads the page and marks
 * it changed, so onBackPressed reports RESULT_OK to the caller.
 */
package com.evretix.easycamscanner.preview.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.crop.view.BatchCropImageActivity
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.language.LanguageManager
import com.evretix.easycamscanner.signature.AddSignatureActivity
import analytics.AnalyticsTracker
import app.nudge.NudgeHelper
import app.ocr.OcrBottomSheet
import app.share.ShareBottomSheet
import app.share.ShareUtils
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_show_image.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowImageActivity : AppCompatActivity(), ShareBottomSheet.ShareListener,
    OcrBottomSheet.OcrResultListener {

    /**
     * Same path that is handed to the signature screen; after a successful return it is loaded
     * again from this path rather than from a new one.
     */
    private lateinit var imageFile: File
    private lateinit var docImage: Image
    private lateinit var docName: String
    /**
     * Null until the OCR sheet reports text; it is passed back into OcrBottomSheet.newInstance so
     * a reopened sheet receives the earlier result.
     */
    private var detectedText : String? = null
    /**
     * Capacity 1 because only this page's path is ever added, once in onCreate; every share and
     * gallery action works on this list.
     */
    private val imagePaths = ArrayList<String>(1)
    /**
     * Set only after a successful signature result and read only in onBackPressed.
     */
    private var imageChanged = false
    /**
     * Null until the share menu item is first used, so the callbacks dismiss through ?. and still
     * work when no sheet reference exists.
     */
    private var shareDialog: ShareBottomSheet? = null


    // MediaStore inserts need no storage permission from Android 10, where it is no longer granted
    private fun hasStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The context is wrapped before super receives it, so resources in this activity resolve in
     * the stored language.
     */
    override fun attachBaseContext(newBase: Context) {
        val selectedLanguage = LanguageManager.getSelectedLanguage(newBase)
        super.attachBaseContext(LanguageManager.changeLanguage(newBase, selectedLanguage))
    }

    override fun onPdfPasswordClick() {
        shareDialog?.dismiss()
        // The base name gets a "_page" suffix; for example, docName "Invoice" gives
        // "Invoice_page".
        ShareUtils.showPasswordDialogForPaths(lifecycleScope, this, "${docName}_page", imagePaths)
    }

    //handle image click listener
    override fun onImageClick() {
        shareDialog?.dismiss()
        ShareUtils.shareImagesFromPaths(this, imagePaths)
    }

    //handle save to gallery click
    override fun onImageGalleryClick() {
        shareDialog?.dismiss()
        if (hasStoragePermission()){
            lifecycleScope.launch {
                // Runs in lifecycleScope, so the save is cancelled if the activity is destroyed
                // first; both outcomes show a snackbar anchored to imageView.
                val isSaved = ShareUtils.saveImagesToGalleryFromPaths(this@ShowImageActivity, imagePaths)
                if (isSaved){
                    Snackbar.make(imageView, getString(R.string.image_saved_in_gallery), Snackbar.LENGTH_SHORT).show()
                } else {
                    Snackbar.make(imageView, getString(R.string.error_saving_image_in_gallery), Snackbar.LENGTH_SHORT).show()
                }
            }
        } else{
            // Request code 11 is matched in onRequestPermissionsResult, which repeats the same
            // save once the permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
        }
    }

    //handle Pdf click
    override fun onPdfClick() {
        shareDialog?.dismiss()
        ShareUtils.sharePdfFromFilePathList(lifecycleScope, this, "${docName}_page", imagePaths)
    }

    override fun onTextDetected(text: String) {
        // Only stored here; nothing on this screen displays it.
        detectedText = text
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ADD_SIGNATURE) {
            // The nudge is hidden whenever the signature screen returns, whether or not the user
            // signed.
            NudgeHelper.hideNudge(
                "nude_show_image",
                WeakReference(findViewById<LinearLayout>(R.id.nudgeLinearLayout))
            )
            if (resultCode == Activity.RESULT_OK) {
                // The progress card stays visible until onResourceReady hides it; onLoadFailed
                // does not touch it, so a failed reload leaves it showing.
                findViewById<CardView>(R.id.cardProgressBar).visibility = View.VISIBLE
                imageChanged = true
                Glide.with(this)
                    .load(imageFile)
                        .signature(ObjectKey(imageFile.lastModified()))
                    .listener(object : RequestListener<Drawable?> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide continue its default failure handling on
                            // the target.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable?>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<CardView>(R.id.cardProgressBar).visibility = View.GONE
                            return false
                        }
                    })
                    .into(imageView)
            }
        }
    }

    override fun onBackPressed() {
        // setResult must come before super, because super finishes the activity and the result has
        // to be set by then.
        if (imageChanged) setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }

        // Both extras are force-unwrapped, so callers must always supply doc_image_key and
        // doc_name_key or the screen crashes on open.
        docImage = intent.getParcelableExtra("doc_image_key")!!
        docName = intent.getStringExtra("doc_name_key")!!
        imageFile = File(docImage.filePath)
        imagePaths.add(docImage.filePath)
        val docSharedPreferences: SharedPreferences =
            getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE)
        // Clears this preference file every time the screen opens; the edit flow later writes
        // doc_number_key into it.
        docSharedPreferences.edit().clear().apply()

        // Only the edit button uses the database handle.
        val db = ScannerDatabase.Companion!!.getDatabase(applicationContext)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        ocrButton.setOnClickListener {
            //logging ocr event while preview
            AnalyticsTracker.Companion!!.logOcrEvent(applicationContext, "ocr_while_preview")

            val dialog = OcrBottomSheet.newInstance(docImage.filePath, detectedText)
            dialog.setStyle(
                BottomSheetDialogFragment.STYLE_NORMAL,
                R.style.CustomBottomSheetDialogTheme_BlackStatusBar
            )
            dialog.show(supportFragmentManager, null)
        }

        addSignButton.setOnClickListener {
            val intent = Intent(this, AddSignatureActivity::class.java)
            intent.putExtra("image_path_key", docImage.filePath)
            startActivityForResult(intent, REQUEST_ADD_SIGNATURE)
        }
        // guards against starting the edit screen twice while the original path is loading
        var editInitiated = false
        editButton.setOnClickListener {
            if (editInitiated) {
                return@setOnClickListener
            }
            // The flag is reset before startActivity runs. It therefore blocks repeat taps only
            // while the original-path lookup is in progress.
            lifecycleScope.launch {
                editInitiated = true
                // The lookup runs on the IO dispatcher; a null result means no original is stored,
                // and the current page path is used instead.
                val originalImage = withContext(Dispatchers.IO) {
                    db.getOriginalImageDao().getFilePathBySavedImageId(docImage.id)
                }
                val startEditIntent =
                    Intent(this@ShowImageActivity, BatchCropImageActivity::class.java)
                // The document number is written before the crop screen starts, so it is already
                // in the preference file when that screen opens.
                docSharedPreferences.edit().putString("doc_number_key", docImage.docNumber).apply()
                val filePathArrayList = arrayListOf<String>()
                filePathArrayList.add(originalImage ?: docImage.filePath)
                editInitiated = false
                startEditIntent.putExtra(
                    "file_path_list",
                    filePathArrayList
                )
                startEditIntent.putExtra("doc_image_key", docImage)
                // Sent together with docImage, so the crop screen receives the page being edited
                // along with the edit flag.
                startEditIntent.putExtra("coming_from_edit", true)
                startActivity(startEditIntent)
            }
        }

        // Navigation goes through onBackPressed, so the imageChanged result is also reported when
        // the toolbar arrow is used.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Using lastModified as the signature gives a rewritten file at the same path a new cache
        // key, so Glide does not show a stale cached image.
        Glide.with(this).load(imageFile).signature(ObjectKey(imageFile.lastModified()))
            .listener(object : RequestListener<Drawable?> {

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Hides the progress card that the layout shows while the first load runs.
                    findViewById<CardView>(R.id.cardProgressBar).visibility = View.GONE
                    return false
                }

            }).into(imageView)


        val nudgeLinearLayout: LinearLayout = findViewById<LinearLayout>(R.id.nudgeLinearLayout)
        // Plays the translationY animation 0 → -10 → 0 on the nudge layout.
        NudgeHelper.showNudge(
            "nude_show_image",
            WeakReference<View>(nudgeLinearLayout),
            "translationY",
            0.0f, -10f, 0f
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.show_image_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share_action -> {
                // A new sheet is created on every tap and replaces the stored reference; the two
                // arguments are empty strings.
                shareDialog = ShareBottomSheet.Companion!!.newInstance("", "")
                shareDialog?.setStyle(
                    BottomSheetDialogFragment.STYLE_NORMAL,
                    R.style.CustomBottomSheetDialogTheme_BlackStatusBar
                )
                shareDialog?.show(supportFragmentManager, "share_dialog_fragment")
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for share_action, marking it handled; other items go to super.
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            11 -> {
                // An empty grantResults array means the request was interrupted, so it is treated
                // as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    lifecycleScope.launch {
                        val isSaved = ShareUtils.saveImagesToGalleryFromPaths(this@ShowImageActivity, imagePaths)
                        if (isSaved){
                            Snackbar.make(imageView, getString(R.string.image_saved_in_gallery), Snackbar.LENGTH_SHORT).show()
                        } else {
                            Snackbar.make(imageView, getString(R.string.error_saving_image_in_gallery), Snackbar.LENGTH_SHORT).show()
                        }
                    }
                } else{
                    Snackbar.make(imageView, getString(R.string.storage_permission_denied), Snackbar.LENGTH_SHORT).show()
                }
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        /**
         * Request code for the signature screen, distinct from 11, which the storage permission
         * request uses.
         */
        const val REQUEST_ADD_SIGNATURE = 12
    }

}
