/*
 * Runs the scanning camera screen. A CameraX PreviewView is driven by CameraController, and a
 * GraphicOverlay is drawn on top of it. Every captured, picked or PDF-rendered image is gathered
 * in selectedFilePaths, then handed to the crop or filter screen, and this screen finishes. The
 * tab bar and the flags isDocumentMode, isComingFromSign and isBatchMode decide which path the
 * capture button takes: ID types crop to an overlay frame, signature mode returns one path as a
 * result, and the document tab collects one or many pages. isTakingPicture and
 * isSingleOverlayShown gate the capture button. The controller exists only after camera permission
 * is granted and the preview is laid out, and camera failures come back through onError.
 */
package com.evretix.easycamscanner.camera.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.tabs.TabLayout
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.camera.overlay.DocumentOverlay
import com.evretix.easycamscanner.camera.overlay.GraphicOverlay
import com.evretix.easycamscanner.camera.overlay.IdCardOverlay
import com.evretix.easycamscanner.camera.overlay.SignatureOverlay
import com.evretix.easycamscanner.camera.overlay.SpinnerGraphic
import com.evretix.easycamscanner.camera.overlay.TextLabelGraphic
import com.evretix.easycamscanner.crop.view.BatchCropImageActivity
import com.evretix.easycamscanner.filter.view.BatchFilterActivity
import com.evretix.easycamscanner.language.LanguageManager
import camera.CameraController
import app.camera.viewmodel.CameraViewModel
import app.nudge.NudgeHelper
import app.util.DocumentType
import app.util.DocumentType.AADHAAR
import app.util.DocumentType.BUSINESS_CARD
import app.util.DocumentType.DRIVING_LICENSE
import app.util.DocumentType.PAN
import app.util.FileStorage
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements CameraController.ErrorListener so the controller can report camera failures to
 * onError, which answers with a retry dialog.
 */
class CameraActivity : AppCompatActivity(), CameraController.ErrorListener {

    /**
     * Assigned inside the block that setupCameraPreview posts, so it is initialized only once
     * camera permission is held and the preview has been laid out. The retry dialogs, the focus
     * listener and the flash buttons use it after that.
     */
    private lateinit var cameraXSource: CameraController
    /**
     * When true, the capture button takes the cropped ID path. It is set by the intent's
     * document_type extra or by an ID type click, and cleared by the document tab and by signature
     * mode.
     */
    private var isDocumentMode = false
    /**
     * Chooses which overlay graphic is animated during capture and whether getCroppedImage records
     * a capture. It is also forwarded to the filter screen.
     */
    private var documentType: DocumentType? = null
    /**
     * Set before a capture starts. It is reset on error, or after a success that keeps this screen
     * open for another shot. While it is set, capture button presses are ignored.
     */
    private var isTakingPicture = false
    /**
     * Absolute paths of images gathered for the next screen. It is cleared when the mode or ID
     * type changes. Its files are deleted only when leaving batch mode or when a gallery import
     * fails.
     */
    private val selectedFilePaths = ArrayList<String>()
    /**
     * Shown only while pdfToImage converts a PDF.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Toggled by the single/batch button. In batch mode each capture stays on this screen and
     * raises the thumbnail count; otherwise one capture goes straight to cropping.
     */
    private var isBatchMode = false
    /**
     * Reset to true when an ID type is chosen and set false after the first ID capture.
     * takeCroppedPhoto uses it to tell a first capture from the one that ends the screen.
     */
    private var isCropEnabled = true
    /**
     * True while a mode label is on the overlay, about 1.5 s. During that time capture and the
     * single/batch toggle are ignored.
     */
    private var isSingleOverlayShown = false
    /**
     * Holds this activity weakly. setupCameraPreview sizes the bottom panel only while it is
     * non-null, and it is non-null from construction.
     */
    private var selfRef: WeakReference<AppCompatActivity>? = WeakReference(this)
    /**
     * Read from the is_coming_from_sign extra. It turns the screen into one signature tab and
     * makes a capture return its path as the activity result.
     */
    private var isComingFromSign = false
    /**
     * Obtained in onCreate and used only to crop a captured file to the overlay frame.
     */
    private lateinit var cameraViewModel: CameraViewModel

    /**
     * Shows the batch mode label for 1500 ms in a lifecycle coroutine, so the wait ends if the
     * activity is destroyed. Earlier text graphics are removed first so labels do not stack.
     * isSingleOverlayShown blocks capture until the label is removed.
     */
    private fun showBatchOverlay() {
        lifecycleScope.launch {
            isSingleOverlayShown = true
            findViewById<GraphicOverlay>(R.id.graphicOverlay).removeTextGraphics()
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    TextLabelGraphic(
                            getString(R.string.batch_mode),
                            findViewById(R.id.graphicOverlay)
                    )
            )
            delay(1500)
            findViewById<GraphicOverlay>(R.id.graphicOverlay).removeTextGraphics()
            isSingleOverlayShown = false
        }
    }

    /**
     * The request codes keep the three permission requests and the two picker results apart in
     * onRequestPermissionsResult and onActivityResult. IMAGE_DATA_KEY names the result extra that
     * carries a signature capture path.
     */
    companion object {
        private const val PDF_REQUEST = 13
        private const val FILE_PICKER_REQUEST = 12
        private const val CAMERA_REQUEST = 11
        private const val STORAGE_REQUEST_PDF = 15
        private const val STORAGE_REQUEST = 14
        private const val IMAGE_DATA_KEY = "image_path_key"
    }

    /**
     * Offers the continue choice only when something has already been captured or imported, so the
     * crop screen is not opened from here with an empty list.
     */
    private fun showCameraErrorDialog() {
        if (selectedFilePaths.size > 0) {
            showErrorDialogWithContinue()
        } else {
            showErrorDialog()
        }
    }

    /**
     * Three choices. Retry starts the back camera again. Continue sends the pages already gathered
     * to batch crop, which finishes this screen. Exit only finishes. The isFinishing check keeps a
     * dialog off an activity that is already going away.
     */
    private fun showErrorDialogWithContinue() {
        if (!isFinishing) {
            val builder = MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.error_while_opening_camera))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.try_again)) { dialog, _ ->
                        dialog.dismiss()
                        // The restart is posted to the preview view, so it runs on the UI thread
                        // after the dismissal has been handled.
                        findViewById<PreviewView>(R.id.textureView).post {
                            cameraXSource.startCamera(CameraSelector.LENS_FACING_BACK)
                        }
                    }
                    .setNegativeButton(getString(R.string.continue_text)) { _, _ ->
                        openBatchCrop()
                    }.setNeutralButton(getString(R.string.exit)) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
            builder.create().show()
        }
    }

    /**
     * The same dialog without the continue choice, used when no page has been gathered yet.
     */
    private fun showErrorDialog() {
        if (!isFinishing) {
            val builder = MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.error_while_opening_camera))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.try_again)) { dialog, _ ->
                        dialog.dismiss()
                        findViewById<PreviewView>(R.id.textureView).post {
                            cameraXSource.startCamera(CameraSelector.LENS_FACING_BACK)
                        }
                    }
                    .setNegativeButton(getString(R.string.exit)) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
            builder.create().show()
        }
    }

    /**
     * Builds the whole screen. It reads the intent extras and builds tabs for signature or normal
     * mode. It wires every button and the flash panel. The camera starts now, or after the
     * permission result.
     */
    @SuppressLint("NewApi", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // Keeps the display on while this window is visible, so it does not sleep between shots.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The navigation bar color is set only on Android P and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        // Not cancelable, so it stays up until pdfToImage dismisses it after the pages are
        // written.
        progressDialog = ProgressDialog(this).apply {
            setCancelable(false)
            setMessage(getString(R.string.loading))
        }
        // A new scan gets the current time in milliseconds as its doc number. It is written only
        // when none is stored: callers clear doc_shared_pref for a new scan, or store the number
        // of the document that pages are added to.
        val sharedPreferences = getSharedPreferences("doc_shared_pref", Context.MODE_PRIVATE)
        val docNumber = sharedPreferences.getString("doc_number_key", null)

        // Scoped to this activity through ViewModelProvider, so the same instance survives
        // configuration changes.
        cameraViewModel = ViewModelProvider(this).get(CameraViewModel::class.java)

        if (docNumber == null) {
            sharedPreferences.edit()
                    .putString("doc_number_key", System.currentTimeMillis().toString())
                    .apply()
        }

        val intent = intent
        // A serialized DocumentType in the intent starts the screen in cropped-capture mode for
        // that type. Without it, captures take the plain page path.
        val docTypeSerializable = intent.getSerializableExtra("document_type")
        if (docTypeSerializable != null) {
            documentType = docTypeSerializable as DocumentType
            isDocumentMode = true
        }
        isComingFromSign =
                intent.getBooleanExtra("is_coming_from_sign", false)

        // Gallery import needs READ_EXTERNAL_STORAGE. Without it the permission is requested, and
        // onRequestPermissionsResult opens the picker once it is granted.
        findViewById<ImageButton>(R.id.galleryButton).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openGalleryPicker()
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        STORAGE_REQUEST
                )
            }
        }

        // Signature mode has a single tab and hides the batch, PDF and gallery controls, leaving
        // only the capture button. Because isDocumentMode is forced false, that button then calls
        // takeCroppedSignPhoto.
        if (isComingFromSign) {
            val signTab = findViewById<TabLayout>(R.id.tabLayout).newTab()
            signTab.setText(getString(R.string.singature))
            findViewById<TabLayout>(R.id.tabLayout).addTab(signTab)
            findViewById<TabLayout>(R.id.tabLayout).selectTab(
                    findViewById<TabLayout>(R.id.tabLayout).getTabAt(0), true)

            findViewById<CardView>(R.id.batchCardView).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.singleBatchImageButton).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.singleBatchTextView).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.pdfImageButton).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.pdfTextView).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.comingSoonTextView).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.captureButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.galleryButton).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.galleryTextView).visibility = View.INVISIBLE
            findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = true
            findViewById<ImageButton>(R.id.galleryButton).isEnabled = true
            isDocumentMode = false
            findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.INVISIBLE
        } else {
            // Normal mode tabs sit at fixed positions that the listener compares against: 0
            // passport photo, 1 document, 2 ID card.
            val passportPhotoTab = findViewById<TabLayout>(R.id.tabLayout).newTab()
            passportPhotoTab.setText(getString(R.string.passport_photo))
            val documentTab = findViewById<TabLayout>(R.id.tabLayout).newTab()
            documentTab.setText(getString(R.string.doc))
            val idCardTab = findViewById<TabLayout>(R.id.tabLayout).newTab()
            idCardTab.setText(getString(R.string.id_card))
            findViewById<TabLayout>(R.id.tabLayout).addTab(passportPhotoTab)
            findViewById<TabLayout>(R.id.tabLayout).addTab(documentTab)
            findViewById<TabLayout>(R.id.tabLayout).addTab(idCardTab)
            // Selected before the listener below is attached, so this first selection does not run
            // the tab handler, and the starting visibility of each control comes from the layout.
            findViewById<TabLayout>(R.id.tabLayout).selectTab(
                    findViewById<TabLayout>(R.id.tabLayout).getTabAt(1), true)
        }
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Runs on every tab change and sets the visibility and enabled state of each bottom
            // control for the chosen tab.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // Any tab change dismisses the camera nudge.
                    NudgeHelper.hideNudge(
                            "nude_camera",
                            WeakReference<View>(findViewById<LinearLayout>(R.id.nudgeLinearLayout))
                    )
                    // In signature mode the single tab needs no handling.
                    if (isComingFromSign) {
                        return
                    }
                    // Tabs cannot change in batch mode: the selection snaps back to the document
                    // tab and the batch label is shown again.
                    if (isBatchMode) {
                        findViewById<TabLayout>(R.id.tabLayout).selectTab(
                                findViewById<TabLayout>(R.id.tabLayout).getTabAt(1),
                                true
                        )
                        showBatchOverlay()
                        return
                    }
                    // ID card tab: the type chooser is shown, and capture and gallery stay
                    // disabled until a type is clicked, which enables them again.
                    if (tab.position == findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)?.position) {
                        findViewById<TextView>(R.id.comingSoonTextView).visibility = View.GONE
                        findViewById<FloatingActionButton>(R.id.captureButton).visibility =
                                View.VISIBLE
                        findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = false
                        findViewById<ImageButton>(R.id.galleryButton).isEnabled = false
                        findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.galleryButton).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.galleryTextView).visibility = View.INVISIBLE
                        findViewById<CardView>(R.id.batchCardView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.singleBatchImageButton).visibility =
                                View.INVISIBLE
                        findViewById<TextView>(R.id.singleBatchTextView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.pdfImageButton).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.pdfTextView).visibility = View.INVISIBLE
                    } else if (tab.position == findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.position) {
                        // Passport photo tab: only the coming-soon text is shown and the overlay
                        // is cleared, so nothing can be captured.
                        findViewById<TextView>(R.id.comingSoonTextView).visibility = View.VISIBLE
                        findViewById<FloatingActionButton>(R.id.captureButton).visibility =
                                View.INVISIBLE
                        findViewById<ImageButton>(R.id.galleryButton).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.galleryTextView).visibility = View.INVISIBLE
                        findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.INVISIBLE

                        findViewById<CardView>(R.id.batchCardView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.singleBatchImageButton).visibility =
                                View.INVISIBLE
                        findViewById<TextView>(R.id.singleBatchTextView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.pdfImageButton).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.pdfTextView).visibility = View.INVISIBLE
                        findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
                    } else {
                        // Document tab: restores capture, gallery, the batch toggle and PDF
                        // import. It leaves ID mode and empties the gathered list.
                        findViewById<CardView>(R.id.batchCardView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.singleBatchImageButton).visibility =
                                View.VISIBLE
                        findViewById<TextView>(R.id.singleBatchTextView).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.pdfImageButton).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.pdfTextView).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.comingSoonTextView).visibility = View.GONE
                        findViewById<FloatingActionButton>(R.id.captureButton).visibility =
                                View.VISIBLE
                        findViewById<ImageButton>(R.id.galleryButton).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.galleryTextView).visibility = View.VISIBLE
                        findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = true
                        findViewById<ImageButton>(R.id.galleryButton).isEnabled = true
                        isDocumentMode = false
                        selectedFilePaths.clear()
                        findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
                        findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.INVISIBLE
                    }
                }
            }

            // Only a second tap on the ID card tab does anything. It clears the drawn frame and
            // shows the chooser again so another type can be picked.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    if (tab.position == findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)?.position) {
                        findViewById<TextView>(R.id.comingSoonTextView).visibility = View.GONE
                        findViewById<FloatingActionButton>(R.id.captureButton).visibility =
                                View.VISIBLE
                        findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = false
                        findViewById<ImageButton>(R.id.galleryButton).isEnabled = false
                        findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
                        findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.galleryButton).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.galleryTextView).visibility = View.INVISIBLE
                        findViewById<CardView>(R.id.batchCardView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.singleBatchImageButton).visibility =
                                View.INVISIBLE
                        findViewById<TextView>(R.id.singleBatchTextView).visibility = View.INVISIBLE
                        findViewById<ImageButton>(R.id.pdfImageButton).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.pdfTextView).visibility = View.INVISIBLE
                    }
                }
            }

        })

        // Each ID type click empties the gathered list, enables capture and hides the chooser. It
        // draws the frame overlay that cropClickedImage later reads. isCropEnabled is reset, so
        // the first capture of the new type takes the crop-and-stay path.
        findViewById<TextView>(R.id.aadhaarTextView).setOnClickListener {
            selectedFilePaths.clear()
            findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = true
            findViewById<ImageButton>(R.id.galleryButton).isEnabled = true
            isDocumentMode = true
            documentType = AADHAAR
            findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.GONE
            isCropEnabled = true
            findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    DocumentOverlay(
                            findViewById(R.id.graphicOverlay),
                            true,
                            AADHAAR,
                            true
                    )
            )
        }
        // Voter ID uses IdCardOverlay where the other types use DocumentOverlay.
        // animateOverlayGraphic and refreshOverlayGraphic use documentGraphicPortrait for this
        // type.
        findViewById<TextView>(R.id.voterTextView).setOnClickListener {
            selectedFilePaths.clear()
            findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = true
            findViewById<ImageButton>(R.id.galleryButton).isEnabled = true
            isDocumentMode = true
            documentType = DocumentType.VOTER_ID
            isCropEnabled = true
            findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.GONE
            findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    IdCardOverlay(
                            findViewById(R.id.graphicOverlay),
                            true,
                            DocumentType.VOTER_ID,
                            true
                    )
            )
        }
        findViewById<TextView>(R.id.dlTextView).setOnClickListener {
            selectedFilePaths.clear()
            findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = true
            findViewById<ImageButton>(R.id.galleryButton).isEnabled = true
            isDocumentMode = true
            documentType = DRIVING_LICENSE
            isCropEnabled = true
            findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.GONE
            findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    DocumentOverlay(
                            findViewById(R.id.graphicOverlay),
                            true,
                            DRIVING_LICENSE,
                            true
                    )
            )
        }

        // PAN, like business card below, ends the screen after one capture in takeCroppedPhoto.
        // Aadhaar, driving license and voter ID take two captures.
        findViewById<TextView>(R.id.panTextView).setOnClickListener {
            selectedFilePaths.clear()
            findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = true
            findViewById<ImageButton>(R.id.galleryButton).isEnabled = true
            isDocumentMode = true
            documentType = PAN
            isCropEnabled = true
            findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.GONE
            findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    DocumentOverlay(
                            findViewById(R.id.graphicOverlay),
                            true,
                            PAN,
                            true
                    )
            )
        }

        findViewById<TextView>(R.id.businessCardTextView).setOnClickListener {
            selectedFilePaths.clear()
            findViewById<FloatingActionButton>(R.id.captureButton).isEnabled = true
            findViewById<ImageButton>(R.id.galleryButton).isEnabled = true
            isDocumentMode = true
            documentType = BUSINESS_CARD
            isCropEnabled = true
            findViewById<FlexboxLayout>(R.id.idCardView).visibility = View.GONE
            findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    DocumentOverlay(
                            findViewById(R.id.graphicOverlay),
                            true,
                            BUSINESS_CARD,
                            true,
                            0.57f
                    )
            )
        }

        // Starts the camera now if permission is already held. Otherwise
        // onRequestPermissionsResult starts it, or finishes the screen if permission is denied.
        if (hasCameraPermission()) {
            setupCameraPreview()
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_REQUEST
            )
        }

        findViewById<FloatingActionButton>(R.id.captureButton).setOnClickListener { v ->
            NudgeHelper.hideNudge(
                    "nude_camera",
                    WeakReference<View>(findViewById<LinearLayout>(R.id.nudgeLinearLayout))
            )
            // Ignored while a capture is in flight or a mode label is showing. The flag is set
            // before the capture starts, so a quick second tap cannot start another. Order matters
            // below: document mode wins over signature mode, and every other case is a plain page
            // capture.
            if (!isTakingPicture && !isSingleOverlayShown) {
                isTakingPicture = true
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                if (isDocumentMode) {
                    takeCroppedPhoto()
                } else if (isComingFromSign) {
                    takeCroppedSignPhoto()
                } else {
                    takeBatchPhoto()
                }
            }
        }

        // Tapping the batch thumbnail sends every page captured so far to batch crop.
        findViewById<CardView>(R.id.batchCardView).setOnClickListener {
            openBatchCrop()
        }

        // Toggles batch mode. Leaving batch mode deletes the files already captured and empties
        // the list, since single mode sends each capture to crop on its own. Entering batch mode
        // hides PDF import. isSingleOverlayShown is set here and cleared by whichever label
        // routine runs.
        findViewById<ImageButton>(R.id.singleBatchImageButton).setOnClickListener {
            if (isSingleOverlayShown) {
                return@setOnClickListener
            }
            lifecycleScope.launch {
                isSingleOverlayShown = true
                if (isBatchMode) {
                    findViewById<ImageButton>(R.id.pdfImageButton).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.pdfTextView).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.singleBatchImageButton).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this@CameraActivity,
                                    R.drawable.ic_baseline_library_add_24
                            )
                    )
                    for (path in selectedFilePaths) {
                        File(path).delete()
                    }
                    selectedFilePaths.clear()
                    findViewById<CardView>(R.id.batchCardView).visibility = View.INVISIBLE
                    showSingleModeOverlay()
                    isBatchMode = !isBatchMode
                } else {
                    findViewById<ImageButton>(R.id.pdfImageButton).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.pdfTextView).visibility = View.INVISIBLE
                    findViewById<ImageButton>(R.id.singleBatchImageButton).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this@CameraActivity,
                                    R.drawable.ic_baseline_add_box_24
                            )
                    )
                    showBatchOverlay()
                    isBatchMode = !isBatchMode
                }
            }
        }

        // PDF import follows the same permission pattern as the gallery, with its own request
        // code.
        findViewById<ImageButton>(R.id.pdfImageButton).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openPdfPicker()
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        STORAGE_REQUEST_PDF
                )
            }
        }

        // The flash button only shows or hides the flash mode panel; the radio buttons below
        // change the mode.
        findViewById<ImageButton>(R.id.flashButton).setOnClickListener {
            val flashConstraint = findViewById<ConstraintLayout>(R.id.flashConstraintLayout)
            if (flashConstraint.visibility == View.VISIBLE) {
                flashConstraint.visibility = View.INVISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.flashConstraintLayout).visibility = View.VISIBLE
            }
        }

        // Touches on the overlay are always consumed. On finger up they either close an open flash
        // panel or, when it is closed, go on to the preview view so it can focus there. Only
        // ACTION_UP is forwarded, so a tap through the overlay focuses once.
        findViewById<GraphicOverlay>(R.id.graphicOverlay).setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                val flashConstraint = findViewById<ConstraintLayout>(R.id.flashConstraintLayout)
                when {
                    flashConstraint.visibility == View.VISIBLE -> {
                        flashConstraint.visibility = View.GONE
                    }
                    else -> findViewById<PreviewView>(R.id.textureView).dispatchTouchEvent(event)
                }
            }
            true
        }

        // Each event that reaches the preview, forwarded or direct, asks the controller to focus
        // at its view coordinates.
        findViewById<PreviewView>(R.id.textureView).setOnTouchListener { v, event ->
            cameraXSource.focusAt(event.x, event.y)
            true
        }

        // Flash modes as understood by the camera controller: 1 off, 2 on, 3 auto, 4 torch
        findViewById<MaterialRadioButton>(R.id.flashOnRadioButton).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // The four radio buttons act as a manual group: checking one unchecks the other
                // three, whose listeners then see isChecked false and do nothing. If the
                // controller rejects a mode, the button unchecks itself and the flash icon keeps
                // its previous image.
                findViewById<MaterialRadioButton>(R.id.flashOffRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.flashAutoRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.torchRadioButton).isChecked = false
                if (!cameraXSource.setFlashMode(2)) {
                    findViewById<MaterialRadioButton>(R.id.flashOnRadioButton).isChecked = false
                } else {
                    findViewById<ImageButton>(R.id.flashButton).setImageResource(R.drawable.ic_baseline_flash_on_24)
                }
            }
        }
        findViewById<MaterialRadioButton>(R.id.flashAutoRadioButton).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<MaterialRadioButton>(R.id.flashOffRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.flashOnRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.torchRadioButton).isChecked = false
                if (!cameraXSource.setFlashMode(3)) {
                    findViewById<MaterialRadioButton>(R.id.flashAutoRadioButton).isChecked = false
                } else {
                    findViewById<ImageButton>(R.id.flashButton).setImageResource(R.drawable.ic_baseline_flash_auto_24)
                }
            }
        }
        findViewById<MaterialRadioButton>(R.id.flashOffRadioButton).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<MaterialRadioButton>(R.id.flashAutoRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.flashOnRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.torchRadioButton).isChecked = false
                if (!cameraXSource.setFlashMode(1)) {
                    findViewById<MaterialRadioButton>(R.id.flashOffRadioButton).isChecked = false
                } else {
                    findViewById<ImageButton>(R.id.flashButton).setImageResource(R.drawable.ic_baseline_flash_off_24)
                }
            }
        }
        findViewById<MaterialRadioButton>(R.id.torchRadioButton).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<MaterialRadioButton>(R.id.flashAutoRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.flashOnRadioButton).isChecked = false
                findViewById<MaterialRadioButton>(R.id.flashOffRadioButton).isChecked = false
                if (!cameraXSource.setFlashMode(4)) {
                    findViewById<MaterialRadioButton>(R.id.torchRadioButton).isChecked = false
                } else {
                    findViewById<ImageButton>(R.id.flashButton).setImageResource(R.drawable.ic_baseline_highlight_24)
                }
            }
        }
        // Shows the camera nudge with a small translationY bounce from 0 to -10 and back. A tab
        // change or a capture press hides it.
        NudgeHelper.showNudge(
                "nude_camera",
                WeakReference<View>(findViewById<LinearLayout>(R.id.nudgeLinearLayout)),
                "translationY",
                0f,
                -10f,
                0f
        )
    }

    /**
     * Hands the gathered paths and the document type to the filter screen and finishes, so this
     * camera screen is not left on the back stack.
     */
    private fun openBatchFilter() {
        val i = Intent(this@CameraActivity, BatchFilterActivity::class.java)
        i.putStringArrayListExtra("temp_file_path_list", selectedFilePaths)
        i.putExtra("document_type", documentType)
        startActivity(i)
        finish()
    }

    /**
     * The picker allows several images. onActivityResult handles both the multi-item clipData form
     * and the single data URI form.
     */
    private fun openGalleryPicker() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "image/*"
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(i, FILE_PICKER_REQUEST)
    }

    /**
     * Batch crop receives only the paths, not the document type, and this screen finishes.
     */
    private fun openBatchCrop() {
        val i = Intent(this, BatchCropImageActivity::class.java)
        i.putStringArrayListExtra("file_path_list", selectedFilePaths)
        startActivity(i)
        finish()
    }

    /**
     * The result comes back under PDF_REQUEST, and pdfToImage checks the MIME type again.
     */
    private fun openPdfPicker() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.type = "application/pdf"
        startActivityForResult(i, PDF_REQUEST)
    }

    /**
     * Only the first grant result is read, since each request asks for one permission. Denying the
     * camera finishes the screen; denying storage only shows a message and keeps the camera open.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        if (requestCode == CAMERA_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupCameraPreview()
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_denied), Toast.LENGTH_SHORT)
                        .show()
                finish()
            }
        } else if (requestCode == STORAGE_REQUEST_PDF) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPdfPicker()
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.storage_permission_denied),
                        Toast.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == STORAGE_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGalleryPicker()
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.storage_permission_denied),
                        Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Captures into a file named by the current milliseconds while the frame animates. A first
     * capture (isCropEnabled true) is cropped and recorded; PAN and business card then go straight
     * to the filter, and the other ID types wait for a second capture. For Aadhaar, capture one
     * leaves the list as [a] and frees the button; capture two makes it [a, b] and opens the
     * filter.
     */
    private fun takeCroppedPhoto() {
        animateOverlayGraphic()
        cameraXSource.takePicture(
                System.currentTimeMillis()
                        .toString(),
                object : CameraController.CaptureListener {
                    override fun onCaptureError(msg: String) {
                        refreshOverlayGraphic()
                        isTakingPicture = false
                        Toast.makeText(
                                this@CameraActivity,
                                getString(R.string.error_taking_picture),
                                Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onImageSaved(filePath: String) {
                        // Cropping is a suspend call, so it runs in a lifecycle coroutine started
                        // from the capture callback.
                        lifecycleScope.launch {
                            try {
                                if (isCropEnabled) {
                                    getCroppedImage(filePath, isCropEnabled)
                                    refreshOverlayGraphic()
                                    isTakingPicture = false
                                    isCropEnabled = false
                                    if (documentType == PAN || documentType == BUSINESS_CARD) {
                                        openBatchFilter()
                                    }
                                } else {
                                    // isTakingPicture is not reset on this branch, because
                                    // openBatchFilter finishes the screen.
                                    getCroppedImage(filePath, false)
                                    refreshOverlayGraphic()
                                    openBatchFilter()
                                }
                            } catch (outMem: OutOfMemoryError) {
                                refreshOverlayGraphic()
                                isTakingPicture = false
                                Toast.makeText(
                                        this@CameraActivity,
                                        getString(R.string.error_taking_picture),
                                        Toast.LENGTH_SHORT
                                ).show()
                            }

                        }

                    }
                })
    }

    /**
     * Signature capture: crops the file to the signature frame, then returns its path under
     * IMAGE_DATA_KEY with RESULT_OK and finishes. The path is not added to selectedFilePaths.
     */
    private fun takeCroppedSignPhoto() {
        animateOverlayGraphic()
        cameraXSource.takePicture(
                System.currentTimeMillis()
                        .toString(),
                object : CameraController.CaptureListener {
                    override fun onCaptureError(msg: String) {
                        refreshOverlayGraphic()
                        isTakingPicture = false
                        Toast.makeText(
                                this@CameraActivity,
                                "Error taking picture!",
                                Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onImageSaved(filePath: String) {
                        lifecycleScope.launch {
                            try {
                                cropClickedImage(filePath)
                                refreshOverlayGraphic()
                                isTakingPicture = false
                                val intent = Intent()
                                intent.putExtra(IMAGE_DATA_KEY, filePath)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } catch (outMem: OutOfMemoryError) {
                                refreshOverlayGraphic()
                                isTakingPicture = false
                                Toast.makeText(
                                        this@CameraActivity,
                                        "Error taking picture!",
                                        Toast.LENGTH_SHORT
                                ).show()
                            }

                        }


                    }
                })
    }
    /**
     * Plain page capture with a spinner graphic on the overlay. In batch mode each saved path is
     * appended, Glide shows the latest one in the thumbnail, and the badge shows the count, so a
     * third shot shows 3. In single mode the one path goes to batch crop at once, and
     * isTakingPicture stays set because the screen finishes.
     */
    private fun takeBatchPhoto() {
        isTakingPicture = true
        val spinnerGraphic = SpinnerGraphic(findViewById(R.id.graphicOverlay))
        findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(spinnerGraphic)
        spinnerGraphic.startAnimation()

        cameraXSource.takePicture(
                System.currentTimeMillis()
                        .toString(),
                object : CameraController.CaptureListener {
                    override fun onCaptureError(msg: String) {
                        spinnerGraphic.stopAnimation()
                        findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
                        isTakingPicture = false
                        Toast.makeText(
                                this@CameraActivity,
                                getString(R.string.error_taking_picture),
                                Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onImageSaved(filePath: String) {
                        spinnerGraphic.stopAnimation()
                        findViewById<GraphicOverlay>(R.id.graphicOverlay).clearGraphics()
                        selectedFilePaths.add(filePath)
                        if (isBatchMode) {
                            findViewById<CardView>(R.id.batchCardView).visibility = View.VISIBLE
                            Glide.with(findViewById<ImageView>(R.id.batchImageView)).load(filePath).centerCrop()
                                    .into(findViewById(R.id.batchImageView))
                            findViewById<TextView>(R.id.batchCountTextView).text =
                                    selectedFilePaths.size.toString()
                            findViewById<TextView>(R.id.batchCountTextView).visibility =
                                    View.VISIBLE
                            isTakingPicture = false
                        } else {
                            openBatchCrop()
                        }
                    }
                })
    }

    /**
     * Starts the animation on the overlay graphic that matches the mode. A null or other document
     * type animates nothing.
     */
    private fun animateOverlayGraphic() {
        when {
            isComingFromSign -> {
                findViewById<GraphicOverlay>(R.id.graphicOverlay).signGraphic.startAnimation()
            }
            else ->
                when (documentType) {
                    AADHAAR, DRIVING_LICENSE, PAN, BUSINESS_CARD ->
                        findViewById<GraphicOverlay>(R.id.graphicOverlay).documentGraphic.startAnimation()
                    DocumentType.VOTER_ID ->
                        findViewById<GraphicOverlay>(R.id.graphicOverlay).documentGraphicPortrait.startAnimation()
                    else -> {
                    }
                }
        }

    }

    /**
     * Stops the animation that animateOverlayGraphic started, choosing the graphic the same way.
     * It is called on each outcome of a cropped or signature capture.
     */
    private fun refreshOverlayGraphic() {
        when {
            isComingFromSign -> findViewById<GraphicOverlay>(R.id.graphicOverlay).signGraphic.stopAnimation()
            else -> {
                when (documentType) {
                    AADHAAR, DRIVING_LICENSE, PAN, BUSINESS_CARD -> findViewById<GraphicOverlay>(R.id.graphicOverlay).documentGraphic.stopAnimation()
                    DocumentType.VOTER_ID -> findViewById<GraphicOverlay>(R.id.graphicOverlay).documentGraphicPortrait.stopAnimation()
                    else -> {}
                }
            }
        }
    }

    /**
     * Only results with non-null data are handled, and resultCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_PICKER_REQUEST && data != null) {
            try {
                // Multiple selection arrives as clipData. Each item is copied into a temp JPEG
                // named with the current milliseconds plus the literal suffix _i, and its stream
                // is closed after the copy. Every item is copied before batch crop opens.
                if (data.clipData != null) {
                    val count = data.clipData!!.itemCount
                    for (i in 0 until count) {
                        val imageUri: Uri = data.clipData!!.getItemAt(i).uri
                        val imageStream =
                                contentResolver.openInputStream(
                                        imageUri
                                )
                        val file = FileStorage(this)
                                .saveStreamToTempFile(
                                        System.currentTimeMillis().toString() + "_i",
                                        ".jpg",
                                        imageStream
                                )
                        imageStream!!.close()
                        selectedFilePaths.add(file.absolutePath)
                    }
                    openBatchCrop()

                } else if (data.data != null) {
                    // A single pick arrives as data.data and goes to batch crop at once.
                    data.data?.let {
                        val imageStream =
                                contentResolver.openInputStream(
                                        it
                                )
                        val file = FileStorage(this)
                                .saveStreamToTempFile(
                                        System.currentTimeMillis().toString(),
                                        ".jpg",
                                        imageStream
                                )
                        imageStream!!.close()
                        selectedFilePaths.add(file.absolutePath)
                        openBatchCrop()

                    }
                }


            } catch (e: IOException) {
                // A failure on any item clears the whole list, including items that were already
                // copied, and deletes their files.
                for (path in selectedFilePaths) File(path).delete()
                selectedFilePaths.clear()
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.error_getting_file), Toast.LENGTH_SHORT)
                        .show()
            } catch (e: NullPointerException) {
                // A null stream from the resolver surfaces as a NullPointerException at the forced
                // close, and gets the same cleanup as an IOException.
                for (path in selectedFilePaths) File(path).delete()
                selectedFilePaths.clear()
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.error_getting_file), Toast.LENGTH_SHORT)
                        .show()
            }
        } else if (requestCode == PDF_REQUEST && data != null) {
            try {
                // The conversion is a suspend function, so it runs in a lifecycle coroutine. A
                // null MIME type is passed on as a string that fails pdfToImage's type check.
                val selectedFileUri: Uri? = data.data
                if (selectedFileUri != null) {
                    val mimeType = contentResolver.getType(selectedFileUri)
                    lifecycleScope.launch {
                        pdfToImage(selectedFileUri, mimeType ?: "")
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.error_getting_file), Toast.LENGTH_SHORT)
                        .show()
            } catch (e: NullPointerException) {
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.error_getting_file), Toast.LENGTH_SHORT)
                        .show()
            }
        }
    }

    /**
     * Called by CameraController when the camera fails, and always answers with one of the two
     * dialogs.
     */
    override fun onError(errorMessage: String) {
        showCameraErrorDialog()
    }



    /**
     * Renders every page of the chosen PDF into a JPEG temp file on the IO dispatcher, replacing
     * selectedFilePaths with the new paths, then opens batch crop and finishes. Any read or render
     * failure empties the list, so the error toast shows instead. The progress dialog covers the
     * whole conversion.
     */
    private suspend fun pdfToImage(uri: Uri, mimeType: String) {

        if (mimeType != "application/pdf") {
            Toast.makeText(
                    this@CameraActivity,
                    getString(R.string.invalid_pdf_file),
                    Toast.LENGTH_SHORT
            ).show()
            return

        }
        progressDialog.show()
        val fileStorage = FileStorage(this@CameraActivity)
        selectedFilePaths.clear()
        try {
            withContext(Dispatchers.IO) {
                // use closes the descriptor, the renderer and each page, even when a later page
                // throws.
                contentResolver.openAssetFileDescriptor(uri, "r", null)?.use { descriptor ->
                    PdfRenderer(descriptor.parcelFileDescriptor).use { renderer ->
                        for (pageIndex in 0 until renderer.pageCount) {
                            renderer.openPage(pageIndex).use { page ->

                                var pageWidth = page.width
                                var pageHeight = page.height

                                // Pages 1500 points wide or narrower are rendered at twice the
                                // size. A 612 by 792 page becomes a 1224 by 1584 bitmap, while a
                                // page 1600 wide keeps its size.
                                if (pageWidth <= 1500) {
                                    pageWidth *= 2
                                    pageHeight *= 2
                                }

                                val bitmap = Bitmap.createBitmap(
                                        pageWidth,
                                        pageHeight,
                                        Bitmap.Config.ARGB_8888
                                )

                                // Create a new Canvas with the bitmap
                                val canvas = Canvas(bitmap)
                                // The white fill comes first, since areas the page does not paint
                                // would otherwise stay transparent, and JPEG has no alpha.
                                canvas.drawColor(Color.WHITE)
                                canvas.drawBitmap(bitmap, 0f, 0f, null)

                                // A null clip and a null transform make the renderer scale the
                                // page to fill the whole bitmap.
                                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                val tempFile = fileStorage.getTempFile(
                                        System.currentTimeMillis().toString() + "_" + pageIndex,
                                        ".jpg"
                                )
                                // Written as JPEG at quality 75. The page index suffix keeps names
                                // distinct when pages are written in the same millisecond.
                                FileOutputStream(tempFile).use { fOut ->
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut)
                                }
                                selectedFilePaths.add(tempFile.absolutePath)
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
        // Dismissed on both outcomes, since every failure above is caught before this point.
        progressDialog.dismiss()
        if (selectedFilePaths.size > 0) {
            val intent = Intent(this@CameraActivity, BatchCropImageActivity::class.java)
            intent.putStringArrayListExtra("file_path_list", selectedFilePaths)
            startActivity(intent)
            finish()
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.error_reading_pdf_file),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun hasCameraPermission(): Boolean {
        val status = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        return status == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Prepares the overlay, then defers the rest until the preview view is laid out. The posted
     * block sizes the preview and creates the controller. It starts the back camera, stretches the
     * bottom panel and follows torch availability.
     */
    private fun setupCameraPreview() {
        findViewById<GraphicOverlay>(R.id.graphicOverlay).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // This runs only after camera permission is held, so the signature frame appears only
        // then.
        if (isComingFromSign) {
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    SignatureOverlay(
                            findViewById(R.id.graphicOverlay),
                            true
                    )
            )
        }
        // Posted so the preview's measured width is known; before layout it would read 0.
        findViewById<PreviewView>(R.id.textureView).post {
            // Preview height for a 4:3 frame at the current width
            val height = findViewById<PreviewView>(R.id.textureView).width * 1.333333333f
            findViewById<PreviewView>(R.id.textureView).let { textureView ->
                textureView.layoutParams = ConstraintLayout.LayoutParams(
                        textureView.layoutParams
                ).apply {
                    // For example, a preview 1080 wide gets a height of 1440.
                    this.height = height.roundToInt()
                }
            }

            cameraXSource =
                    CameraController(
                            this,
                            this,
                            findViewById(R.id.textureView),
                            this
                    )

            cameraXSource.startCamera(CameraSelector.LENS_FACING_BACK)

            selfRef?.let {
                val rootHeight = findViewById<RelativeLayout>(R.id.rootFrameLayout).height
                // When the space below the preview, root height minus preview height, exceeds the
                // minimum option height, the bottom panel is stretched to fill it: a root 2200
                // high with a 1440 preview gives 760. Otherwise the panel keeps its layout height.
                if (rootHeight - height > resources.getDimension(R.dimen.capture_option_min_height)) {
                    findViewById<ConstraintLayout>(R.id.cameraBottomConstraintLayout).let { cameraConstraint ->
                        cameraConstraint.minHeight = rootHeight - height.roundToInt()
                    }
                }
            }

            // Observed with this activity's lifecycle. The flash button and panel are hidden when
            // the controller reports no torch, and the button is shown again when it does.
            cameraXSource.getTorchState().observe(this, Observer { isTorchAvailable ->
                if (isTorchAvailable) {
                    findViewById<ImageButton>(R.id.flashButton).visibility = View.VISIBLE
                } else {
                    findViewById<ImageButton>(R.id.flashButton).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.flashConstraintLayout).visibility = View.GONE
                }
            })
        }
    }

    /**
     * Wraps the base context with the language stored by LanguageManager, so every getString on
     * this screen resolves in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.changeLanguage(newBase, LanguageManager.getSelectedLanguage(newBase)))
    }

    /**
     * Shows the single mode label for 1500 ms. The caller has already set isSingleOverlayShown,
     * and only this routine clears it, after the delay.
     */
    private fun showSingleModeOverlay() {
        lifecycleScope.launch {
            findViewById<GraphicOverlay>(R.id.graphicOverlay).removeTextGraphics()
            findViewById<GraphicOverlay>(R.id.graphicOverlay).addGraphic(
                    TextLabelGraphic(
                            getString(R.string.single_mode),
                            findViewById(R.id.graphicOverlay)
                    )
            )
            delay(1500)
            findViewById<GraphicOverlay>(R.id.graphicOverlay).removeTextGraphics()
            isSingleOverlayShown = false
        }
    }

    /**
     * For the five ID types, crops the capture to the overlay frame and then appends its path. For
     * any other type it does nothing, so the capture is not recorded.
     */
    private suspend fun getCroppedImage(
            filepath: String,
            cropEnabled: Boolean
    ) {
        when (documentType) {
            AADHAAR, DRIVING_LICENSE, PAN, BUSINESS_CARD, DocumentType.VOTER_ID -> {
                cropClickedImage(filepath)
                selectedFilePaths.add(filepath)
            }
            else -> {
            }
        }
    }

    /**
     * Picks the frame graphic in a fixed order: documentGraphic, then documentGraphicPortrait,
     * then signGraphic. It sends that graphic's frame rectangle and the overlay's width and height
     * to the view model's getCroppedBitmap. If the graphic is none of the three overlay types, no
     * crop call is made.
     */
    private suspend fun cropClickedImage(filePath: String) {
        var documentGraphic: GraphicOverlay.OverlayGraphic? = findViewById<GraphicOverlay>(R.id.graphicOverlay).documentGraphic
        if (documentGraphic == null) {
            documentGraphic =
                    findViewById<GraphicOverlay>(R.id.graphicOverlay).documentGraphicPortrait
            if (documentGraphic == null) {
                documentGraphic = findViewById<GraphicOverlay>(R.id.graphicOverlay).signGraphic
            }
        }
        // The three branches differ only in the smart cast needed to read frameRect.
        if (documentGraphic is DocumentOverlay) {
            val x = documentGraphic.frameRect.left
            val y = documentGraphic.frameRect.top
            val width = documentGraphic.frameRect.width()
            val height = documentGraphic.frameRect.height()
            val previewWidth = findViewById<GraphicOverlay>(R.id.graphicOverlay).width
            val previewHeight = findViewById<GraphicOverlay>(R.id.graphicOverlay).height

            cameraViewModel.getCroppedBitmap(
                    filePath,
                    x,
                    y,
                    width,
                    height,
                    previewWidth,
                    previewHeight
            )
        } else if (documentGraphic is IdCardOverlay) {
            val x = documentGraphic.frameRect.left
            val y = documentGraphic.frameRect.top
            val width = documentGraphic.frameRect.width()
            val height = documentGraphic.frameRect.height()
            val previewWidth = findViewById<GraphicOverlay>(R.id.graphicOverlay).width
            val previewHeight = findViewById<GraphicOverlay>(R.id.graphicOverlay).height
            cameraViewModel.getCroppedBitmap(
                    filePath,
                    x,
                    y,
                    width,
                    height,
                    previewWidth,
                    previewHeight
            )
        } else if (documentGraphic is SignatureOverlay) {
            val x = documentGraphic.frameRect.left
            val y = documentGraphic.frameRect.top
            val width = documentGraphic.frameRect.width()
            val height = documentGraphic.frameRect.height()
            val previewWidth = findViewById<GraphicOverlay>(R.id.graphicOverlay).width
            val previewHeight = findViewById<GraphicOverlay>(R.id.graphicOverlay).height
            cameraViewModel.getCroppedBitmap(
                    filePath,
                    x,
                    y,
                    width,
                    height,
                    previewWidth,
                    previewHeight
            )
        }

    }
}
