/*
 * Lets the user put a saved signature on one page image and write the result back to the same
 * file. onCreate loads the page and the stored signatures; tapping one places a scaled image view
 * over the page's centre, dragging keeps it on the displayed page, and Done hands the page's
 * on-screen box and the signature's box to the view model to render and save. A new signature can
 * be captured through the camera screen; the result is processed into a PNG, stored, recorded in
 * the database and added at the front of the list. The page's place on screen is worked out from
 * the image view's layout each time it is needed.
 */
package com.evretix.easycamscanner.signature

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.camera.view.CameraActivity
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.db.Signature
import com.evretix.easycamscanner.language.LanguageManager
import com.evretix.easycamscanner.signature.adapter.SignatureAdapter
import com.evretix.easycamscanner.signature.image.AddSignatureViewModel
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import analytics.AnalyticsTracker
import app.util.FileStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileOutputStream

/**
 * Puts a saved signature on a page. Started for a result with the page's path under
 * IMAGE_PATH_KEY; answers RESULT_OK once the signed page has been written over that file, and
 * RESULT_CANCELED on back.
 */
class AddSignatureActivity : AppCompatActivity(), SignatureAdapter.OnSignClickListener {

    companion object {
        private const val IMAGE_PATH_KEY = "image_path_key"
        private const val IS_COMING_FROM_SIGN = "is_coming_from_sign"
        /**
         * Matched in onActivityResult, so only the capture started from the add-sign button is
         * handled.
         */
        private const val REQUEST_SIGN_CAPTURE = 21

        // A newly placed signature is this share of the displayed page's width (or height, if
        // that is the tighter side).
        private const val DEFAULT_SIGN_SCALE = 0.4f
    }

    private lateinit var viewModel: AddSignatureViewModel
    private lateinit var imagePath: String

    private lateinit var frameLayout: FrameLayout
    private lateinit var pageImageView: ImageView
    private lateinit var signImageView: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var signRecyclerView: RecyclerView
    private lateinit var doneButton: MaterialButton

    /**
     * Filled in onCreate from the database and grown by onActivityResult; an adapter position
     * indexes into it, which is how onSignClicked finds a path.
     */
    private val signPaths = ArrayList<String>()
    private lateinit var adapter: SignatureAdapter

    /**
     * Set once the page loads; until then displayedPageRect returns null, so placing does nothing
     * and saving only shows its hint.
     */
    private var pageBitmap: Bitmap? = null

    // The placed signature's file and its box in the frame's coordinates; null until one is tapped.
    private var placedSignPath: String? = null
    /**
     * Kept in frame coordinates, the same space as displayedPageRect, so the box can be clamped
     * against the page and sent with it on save.
     */
    private val signBox = RectF()

    /**
     * The saved language is applied to the base context before super, so this screen's strings
     * load in it.
     */
    override fun attachBaseContext(newBase: Context) {
        val context = LanguageManager.changeLanguage(newBase, LanguageManager.getSelectedLanguage(newBase))
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_signature)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.signature_screen_title)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val path = intent.getStringExtra(IMAGE_PATH_KEY)
        // With no page there is nothing to sign, so the screen answers cancelled and returns
        // before any lateinit field is used.
        if (path == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        imagePath = path

        // Taken from the provider, so the view model outlives a configuration change of this
        // activity.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
            .get(AddSignatureViewModel::class.java)

        frameLayout = findViewById(R.id.signatureFrameLayout)
        pageImageView = findViewById(R.id.pageImageView)
        signImageView = findViewById(R.id.signImageView)
        progressBar = findViewById(R.id.progressBar)
        signRecyclerView = findViewById(R.id.signRecyclerView)
        doneButton = findViewById(R.id.doneButton)

        adapter = SignatureAdapter(signPaths, this)
        signRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        signRecyclerView.adapter = adapter

        // The drag handler reads signBox and pageBitmap at touch time, so it can be set up before
        // either holds anything.
        setUpDrag()

        findViewById<MaterialButton>(R.id.addSignButton).setOnClickListener {
            val intent = Intent(this, CameraActivity::class.java)
            intent.putExtra(IS_COMING_FROM_SIGN, true)
            startActivityForResult(intent, REQUEST_SIGN_CAPTURE)
        }

        doneButton.setOnClickListener { saveSignedPage() }

        progressBar.visibility = View.VISIBLE
        // On lifecycleScope the work stops if the activity is destroyed; view updates run on the
        // main thread and only the database read moves to IO.
        lifecycleScope.launch {
            val bitmap = viewModel.getResizedBitmap(imagePath)
            pageBitmap = bitmap
            pageImageView.setImageBitmap(bitmap)
            // Rows come newest first.
            val signatures = withContext(Dispatchers.IO) {
                ScannerDatabase.Companion!!.getDatabase(applicationContext).signatureDao.allSignatures
            }
            signPaths.clear()
            signatures.forEach { signPaths.add(it.filePath) }
            adapter.notifyDataSetChanged()
            progressBar.visibility = View.GONE
        }
    }

    override fun onSignClicked(view: View) {
        // The row view is mapped back to its position; a row not bound to one is ignored.
        val position = signRecyclerView.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        placeSignature(signPaths[position])
    }

    /**
     * Shows the signature over the middle of the page at the default size, keeping its aspect.
     */
    private fun placeSignature(signPath: String) {
        // Nothing is placed until the page bitmap has loaded and the image view has been laid out.
        val pageRect = displayedPageRect() ?: return
        val options = BitmapFactory.Options()
        // Only the header is read, so no pixels are decoded just to measure; a file that can't be
        // read gives no positive size and is skipped.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(signPath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return
        }
        // Example: an 800 by 1000 page box and a 400 by 200 signature give aspect 0.5, width 320
        // and height 160, within the 400 limit. A 100 by 400 signature gives aspect 4 and height
        // 1280, so height drops to 400 and width to 100.
        val aspect = options.outHeight.toFloat() / options.outWidth
        var width = pageRect.width() * DEFAULT_SIGN_SCALE
        var height = width * aspect
        if (height > pageRect.height() * DEFAULT_SIGN_SCALE) {
            height = pageRect.height() * DEFAULT_SIGN_SCALE
            width = height / aspect
        }
        // Centred on the page box: with the box at left 100 and 800 wide, a 320-wide signature
        // starts at 500 - 160 = 340.
        val left = pageRect.centerX() - width / 2
        val top = pageRect.centerY() - height / 2
        // signBox gets its full size here, before moveSignTo, because moveSignTo keeps the box's
        // current width and height.
        signBox.set(left, top, left + width, top + height)
        placedSignPath = signPath

        // The view's size is truncated to whole pixels, while signBox keeps the float size used
        // for clamping and saving.
        val params = FrameLayout.LayoutParams(width.toInt(), height.toInt())
        signImageView.layoutParams = params
        // The whole file is decoded at full size; the view scales it into the box.
        signImageView.setImageBitmap(BitmapFactory.decodeFile(signPath))
        moveSignTo(left, top)
        signImageView.visibility = View.VISIBLE
    }

    /**
     * The signature view sits at the frame's top left, so its translation is its place in the
     * frame.
     */
    private fun moveSignTo(left: Float, top: Float) {
        // Only the position changes; width and height are carried over from the box.
        val width = signBox.width()
        val height = signBox.height()
        signBox.set(left, top, left + width, top + height)
        signImageView.translationX = left
        signImageView.translationY = top
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setUpDrag() {
        // Offsets between the finger and the box's top left, kept across the events of one drag by
        // this closure.
        var touchDx = 0f
        var touchDy = 0f
        // Every action is consumed, so touches on the signature never reach the page beneath.
        signImageView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are set against frame coordinates; only their
                    // difference is kept, which stays right as long as the frame doesn't move
                    // during the drag.
                    touchDx = event.rawX - signBox.left
                    touchDy = event.rawY - signBox.top
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val pageRect = displayedPageRect()
                    var left = event.rawX - touchDx
                    var top = event.rawY - touchDy
                    // The signature is kept on the page.
                    if (pageRect != null) {
                        // maxOf keeps the range from being empty when the signature is larger than
                        // the page, pinning it to the page's left or top. Example: a page from 50
                        // to 850 and a 320-wide signature allow left from 50 to 530.
                        left = left.coerceIn(pageRect.left, maxOf(pageRect.left, pageRect.right - signBox.width()))
                        top = top.coerceIn(pageRect.top, maxOf(pageRect.top, pageRect.bottom - signBox.height()))
                    }
                    moveSignTo(left, top)
                    true
                }
                else -> true
            }
        }
    }

    /**
     * Where the page bitmap is drawn in the frame: the image view scales it to fit and centres it.
     */
    private fun displayedPageRect(): RectF? {
        val bitmap = pageBitmap ?: return null
        // Padding is taken off so the fit uses the area the image view actually draws in.
        val viewWidth = pageImageView.width - pageImageView.paddingLeft - pageImageView.paddingRight
        val viewHeight = pageImageView.height - pageImageView.paddingTop - pageImageView.paddingBottom
        if (viewWidth <= 0 || viewHeight <= 0 || bitmap.width <= 0 || bitmap.height <= 0) {
            return null
        }
        // The smaller ratio fits the whole bitmap. Example: a 1000 by 1200 area and a 2000 by 3000
        // bitmap give min(0.5, 0.4) = 0.4, so it is drawn 800 by 1200, starting 100 px in from the
        // left.
        val scale = minOf(viewWidth.toFloat() / bitmap.width, viewHeight.toFloat() / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        // Adding the image view's left and top moves the rect into its parent's coordinates, the
        // space the signature box must share.
        val left = pageImageView.left + pageImageView.paddingLeft + (viewWidth - width) / 2
        val top = pageImageView.top + pageImageView.paddingTop + (viewHeight - height) / 2
        return RectF(left, top, left + width, top + height)
    }

    private fun saveSignedPage() {
        val signPath = placedSignPath
        val pageRect = displayedPageRect()
        // Without a placed signature or a laid-out page the user is asked to tap one and nothing
        // is saved.
        if (signPath == null || pageRect == null) {
            Toast.makeText(this, getString(R.string.signature_tap_to_place), Toast.LENGTH_SHORT).show()
            return
        }
        // Done is disabled so a second tap can't start a second save; it and the progress bar are
        // restored only on failure, since success closes the screen.
        doneButton.isEnabled = false
        progressBar.visibility = View.VISIBLE
        // The box's edges are copied now, so a drag during the save doesn't change what is
        // written.
        val pts = floatArrayOf(signBox.left, signBox.top, signBox.right, signBox.bottom)
        lifecycleScope.launch {
            try {
                // The page's on-screen width, height, left and top go with the box, all in frame
                // coordinates.
                viewModel.saveSignedImage(
                    imagePath, signPath, pageRect.width().toInt(), pageRect.height().toInt(), pts,
                    pageRect.left, pageRect.top, 0f
                )
                AnalyticsTracker.Companion!!.logSignEvent(applicationContext, "sign_added")
                // Reaching this point means saveSignedImage returned without throwing.
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
                progressBar.visibility = View.GONE
                doneButton.isEnabled = true
                Toast.makeText(this@AddSignatureActivity, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests and cancelled captures are ignored.
        if (requestCode != REQUEST_SIGN_CAPTURE || resultCode != Activity.RESULT_OK) {
            return
        }
        // The camera screen's reply carries the captured file under the same key this screen reads
        // its own page from.
        val capturedPath = data?.getStringExtra(IMAGE_PATH_KEY) ?: return
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The ink is kept and the paper made transparent, so the PNG shows only the
                // strokes when drawn over a page.
                val signBitmap = viewModel.getProcessedSignature(capturedPath)
                val signPath = withContext(Dispatchers.IO) {
                    // The current time in milliseconds names the file, so each capture gets its
                    // own file unless two fall in the same millisecond.
                    val signFile = FileStorage(applicationContext)
                        .getSignatureFile(System.currentTimeMillis().toString(), ".png")
                    // PNG keeps the transparent background; the quality value has no effect on
                    // this lossless format.
                    FileOutputStream(signFile).use { signBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    ScannerDatabase.Companion!!.getDatabase(applicationContext).signatureDao
                        .insert(Signature(0L, signFile.absolutePath, System.currentTimeMillis()))
                    signFile.absolutePath
                }
                // Added at the front to match the newest-first order of the loaded list.
                signPaths.add(0, signPath)
                adapter.notifyItemInserted(0)
                signRecyclerView.scrollToPosition(0)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@AddSignatureActivity, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show()
            } finally {
                // The progress bar is hidden after success and failure alike.
                progressBar.visibility = View.GONE
            }
        }
    }

    override fun onBackPressed() {
        // The result is set before super finishes the activity, so the caller always receives a
        // cancel on back.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }
}
