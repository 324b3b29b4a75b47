/*
 * Shows the selected images one per page for batch cropping, lets the user rotate, re-detect or
 * reset the crop corners and run OCR on the current page, then saves one JPEG per page and opens
 * BatchFilterActivity with the new paths. Per-page crop state lives in rootViewModel.cropDataMap
 * keyed by page index, and cropViewModel loads and warps the bitmaps. Page fragments report back
 * through the CropCallbacks methods: onProgressStart sets isProcessing and onPointsReady clears
 * it. Each button checks isProcessing and shows a toast while it is set.
 */
package com.evretix.easycamscanner.crop.view

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import analytics.AnalyticsTracker
import app.crop.adapter.CropPagerAdapter
import app.crop.viewmodel.CropImageViewModel
import app.crop.viewmodel.CropViewModel
import app.nudge.NudgeHelper
import app.ocr.OcrBottomSheet
import app.util.FileStorage
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.camera.view.CameraActivity
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.filter.view.BatchFilterActivity
import com.evretix.easycamscanner.language.LanguageManager
import com.evretix.easycamscanner.main.view.DocListActivity
import kotlinx.android.synthetic.main.activity_batch_crop_image.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

@Suppress("DEPRECATION")
class BatchCropImageActivity : AppCompatActivity(),
    CropImageFragment.CropCallbacks,
    OcrBottomSheet.OcrResultListener{
    
    companion object

    /**
     * Loads bitmaps, supplies default corners and warps images when saving; it is built with the
     * application-aware factory, unlike rootViewModel.
     */
    private lateinit var  cropViewModel : CropImageViewModel
    /**
     * Holds cropDataMap, which is read here by page index. A page with no entry is saved
     * uncropped.
     */
    private lateinit var  rootViewModel : CropViewModel
    private var isComingFromMain : Boolean = false
    private var isComingFromEdit : Boolean = false
    private var docImage : Image? = null
    private lateinit var fileUtils: FileStorage
    private lateinit var filePathList: ArrayList<String>
    private lateinit var progressDialog :  ProgressDialog
    /**
     * Starts true, so every button only shows the processing toast until a page fragment calls
     * onPointsReady.
     */
    private var isProcessing: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_crop_image)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        // Not cancelable, so the user cannot dismiss it while the save loop in nextButton runs.
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.loading))
        cropViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(CropImageViewModel::class.java)
        rootViewModel = ViewModelProvider(this).get(CropViewModel::class.java)
        fileUtils = FileStorage(this)

        // The `!!` throws if the extra is missing. The order of this list sets the page indices
        // used by cropDataMap, the pager and the saved output.
        filePathList = intent.getStringArrayListExtra("file_path_list")!!
        isComingFromMain = intent.getBooleanExtra("coming_from_main",false)
        isComingFromEdit = intent.getBooleanExtra("coming_from_edit",false)
        // Only forwarded to the filter screen when isComingFromEdit is set.
        docImage = intent.getParcelableExtra("doc_image_key")

        // INVISIBLE keeps the counter's layout space while hiding "1/1".
        if(filePathList.size == 1){
            countTextView.visibility = View.INVISIBLE
        }

        val cropPagerAdapter = CropPagerAdapter(this,filePathList)

        viewPager.adapter =  cropPagerAdapter

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Positions are zero-based, so the first of three pages shows "1/3".
                countTextView.text = "${position+1}/${filePathList.size}"
                // If this page has no crop data yet, the label keeps whatever state the previous
                // page left.
                val cropData = rootViewModel.cropDataMap[position]
                cropData?.let {
                    // While the detected edges are shown the button offers Reset; otherwise it
                    // offers Detect and is activated.
                    if(it.isShowingDetectedEdges){
                        cropResetTextView.text = getString(R.string.reset)
                        cropResetTextView.isActivated = false
                    }else{
                        cropResetTextView.text = getString(R.string.detect)
                        cropResetTextView.isActivated = true
                    }
                } 
            }
        })
        
        rotateButton.setOnClickListener {
             
            if(isProcessing){
                Toast.makeText(this, getString(R.string.processing), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Looks the current page's fragment up by the tag "f" plus its index, so page 2 is
            // "f2". If nothing is found, the action does nothing.
            val currentFragTag = "f${viewPager.currentItem}"
            val cropImageFragment = supportFragmentManager.findFragmentByTag(currentFragTag) as CropImageFragment?
            cropImageFragment?.rotateImage()
        }

        cropResetButton.setOnClickListener {
            
            if(isProcessing){
                Toast.makeText(this, getString(R.string.processing), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val currentFragTag = "f${viewPager.currentItem}"
            val cropImageFragment = supportFragmentManager.findFragmentByTag(currentFragTag) as CropImageFragment?
            val isApplyingNewPoints = cropImageFragment?.applyCropPoints() ?: true
            
            if(isApplyingNewPoints){
                cropResetTextView.text = getString(R.string.reset)
                cropResetTextView.isActivated = false
            }else{
                cropResetTextView.text = getString(R.string.detect)
                cropResetTextView.isActivated = true
            }
        }

        nextButton.setOnClickListener {
            
            // The nudge is hidden even when the tap is then rejected as still processing.
            NudgeHelper.hideNudge("nude_crop", WeakReference(nudgeLinearLayout))
            if(isProcessing){
                Toast.makeText(this, getString(R.string.processing), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            var isError = false
            lifecycleScope.launch {
                progressDialog.show()
                val croppedFilePathList = ArrayList<String>()
                // Each index up to the adapter's count is also used to index filePathList.
                val totalImages = cropPagerAdapter.itemCount
                for(i in 0 until totalImages){
                    val cropData = rootViewModel.cropDataMap[i]
                    val path = filePathList[i]
                    val originalFile = File(path)
                    // This branch loads the bitmap without applying any rotation.
                    if(cropData == null){ // no crop data for this page: save the image as it is
                        val originalBmp = withContext(Dispatchers.IO){
                            cropViewModel.loadBitmap(path)
                        }
                        // The name stem joins the original name, the current milliseconds and the
                        // index, so page 2 of "scan.png" gives "scan_cropped<millis>2".
                        val croppedFile = fileUtils.getTempFile("${originalFile.nameWithoutExtension}_cropped${System.currentTimeMillis()}$i", ".jpg")
                        withContext(Dispatchers.IO) {
                            FileOutputStream(croppedFile).apply {
                                // Re-encoded at JPEG quality 75, the same as cropped pages.
                                originalBmp.compress(Bitmap.CompressFormat.JPEG, 75, this)
                                close()
                            }
                        }
                        croppedFilePathList.add(croppedFile.absolutePath)
                        originalBmp.recycle()
                    }else{
                        try {
                            val originalBmp = withContext(Dispatchers.IO){
                                cropViewModel.loadBitmapWithRotation(path,cropData.rotation)
                            }
                            // Without user-set corners, the defaults come from the original
                            // bitmap's width and height.
                            val corners = cropData.currentEdgePoints ?: cropViewModel.getDefaultEdgePoints(cropData.originalBmpWidth,cropData.originalBmpHeight)
                            // The stored scale factors map the on-screen corner points onto the
                            // full-size rotated bitmap.
                            val scannedBitmap = cropViewModel.getScannedBitmap2(originalBmp,cropData.widthScaleFactor,cropData.heightScaleFactor,corners,cropData.rotation)
                            val croppedFile = fileUtils.getTempFile("${originalFile.nameWithoutExtension}_cropped${System.currentTimeMillis()}$i", ".jpg")
                            // A null scan result falls back to the rotated original, so every page
                            // still produces a file.
                            val bitmap = scannedBitmap ?: originalBmp
                            withContext(Dispatchers.IO) {
                                FileOutputStream(croppedFile).apply {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, this)
                                    close()
                                }
                            }
                            croppedFilePathList.add(croppedFile.absolutePath)
                            bitmap.recycle()
                        }catch (e: OutOfMemoryError){
                            e.printStackTrace()
                            AnalyticsTracker.Companion!!.logMessage(applicationContext,"OOM error while cropping images: image list length: ${filePathList.size}, current image index: $i")
                            AnalyticsTracker.Companion!!.logException(applicationContext,e)
                            isError = true
                            break
                        }
                    }
                }

                // Dismissed on both the success and the error path, before the result is reported.
                progressDialog.dismiss()
                
                if(isError){
                    Toast.makeText(this@BatchCropImageActivity, "Error, Try Again!", Toast.LENGTH_SHORT).show()
                }else{
                    val intent = Intent(this@BatchCropImageActivity, BatchFilterActivity::class.java)
                    intent.putStringArrayListExtra("file_path_list",croppedFilePathList)
                    // The uncropped input paths are passed on as well, under the temp list key.
                    intent.putStringArrayListExtra("temp_file_path_list",filePathList)
                    intent.putExtra("coming_from_crop",true)
                    // The document image and the edit flag go along only for the edit flow.
                    if(isComingFromEdit){
                        intent.putExtra("coming_from_edit",true)
                        intent.putExtra("doc_image_key",docImage)
                    }
                    startActivity(intent)
                }

            }

        }

        backButton.setOnClickListener {
            if(isProcessing){
                Toast.makeText(this, getString(R.string.processing), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // Goes through onBackPressed so the same return-screen logic applies.
            onBackPressed()
        }

        ocrButton.setOnClickListener {
            if(isProcessing){
                Toast.makeText(this,getString(R.string.processing),Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The event is logged before the sheet opens, and only when the tap is accepted.
            AnalyticsTracker.Companion!!.logOcrEvent(applicationContext,"ocr_while_crop")
            showOcrBottomSheet()
        }
        
        NudgeHelper.showNudge("nude_crop",  WeakReference(nudgeLinearLayout),"translationY",0.0f,-10.0f,0.0f)
    }
    
    private fun showOcrBottomSheet(){
        // The page may have no crop data yet, in which case no previous text is passed to the
        // sheet.
        val cropData = rootViewModel.cropDataMap[viewPager.currentItem]
        val path = filePathList[viewPager.currentItem]
        val bottomSheet = OcrBottomSheet.newInstance(path,cropData?.detectedText)
        bottomSheet.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme_BlackStatusBar)
        bottomSheet.show(supportFragmentManager, null)
    }
    
    /**
     * Wraps the base context in the saved language before any resources are loaded, so getString
     * calls return that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val languageCode = LanguageManager.getSelectedLanguage(newBase)
        super.attachBaseContext(LanguageManager.changeLanguage(newBase, languageCode))
    }
    
    /**
     * Re-enables paging that onMagnifyStart turned off.
     */
    override fun onPaused() {
        viewPager.isUserInputEnabled = true
    }

    override fun onTextDetected(text: String) {
        // Text is stored on the current page's crop data and is dropped if that page has none.
        val cropData = rootViewModel.cropDataMap[viewPager.currentItem]
        // Blank or whitespace-only text leaves the stored text unchanged.
        if(text.trim() != "" && cropData != null){
            cropData.detectedText = text
        }
    }

    override fun onProgressStart() {
        // Blocks every button until the fragment reports onPointsReady.
        isProcessing = true
    }

    override fun onMagnifyStart() {
        // Disables swiping so dragging the magnified corners does not change pages.
        viewPager.isUserInputEnabled = false
    }

    override fun onPointsReady() {
        isProcessing = false
    }

    /**
     * From the main screen the user returns to the document list. From the edit flow this activity
     * just finishes. Otherwise the camera is reopened.
     */
    override fun onBackPressed() {
        if(isComingFromMain){
            startActivity(Intent(this,DocListActivity::class.java))
        }else if(!isComingFromEdit){
            startActivity(Intent(this,CameraActivity::class.java))
        }
        finish()
    }


}
