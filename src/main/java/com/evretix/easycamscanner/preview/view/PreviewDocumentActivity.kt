/*
 * Shows the pages of one scanned document in a two-column grid and lets the user open, delete,
 * reorder, rename and share them. onCreate reads the document number from the intent, loads its
 * pages from the database off the main thread into images, and that list backs the adapter and
 * every share or save action. Sorting runs in an action mode that attaches a drag helper and
 * reorders a copy, sortedImages; Done copies that order into images and writes the new page
 * numbers. Deleting a page renumbers the rest, and deleting the last one removes the document and
 * returns to the list.
 */
package com.evretix.easycamscanner.preview.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.camera.view.CameraActivity
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.language.LanguageManager
import com.evretix.easycamscanner.main.view.DocListActivity
import kotlinx.android.synthetic.main.activity_preview_document.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import analytics.AnalyticsTracker
import app.listener.LanguageItemListener as OnItemClickListener
import app.nudge.NudgeHelper
import app.ui.preview.PreviewAdapter
import app.rate.RateUsManager
import app.share.ShareBottomSheet
import app.share.ShareBottomSheet.ShareListener
import app.share.ShareUtils
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * Also serves as the grid's click listener and the share sheet's listener, so the adapter and
 * ShareBottomSheet call back into the overrides below.
 */
class PreviewDocumentActivity : AppCompatActivity(), OnItemClickListener, ShareListener {
    companion object


    /////////// instance properties ///////////////////
    private val sortedImages = ArrayList<Image>()
    /**
     * True from onCreateActionMode to onDestroyActionMode of the sort mode; while it is set, long
     * presses do not offer deletion.
     */
    private var actionModeActive = false
    private lateinit var docName: String
    private lateinit var docNumber: String
    /**
     * Kept so each share callback can dismiss the sheet before acting.
     */
    private var bottomSheet: ShareBottomSheet? = null
    /**
     * Decides in onBackPressed whether to return normally or to restart the document list.
     */
    private var comingFromSearch = false
    /**
     * Adapter position of the page last opened in ShowImageActivity, or -1 when none has been
     * opened.
     */
    private var clickedPosition = -1
    /**
     * Backing list of the adapter, in page order; share, save and PDF actions read it as it
     * stands.
     */
    private val images = ArrayList<Image>()
    private lateinit var progressDialog: ProgressDialog
    private lateinit var sharedPref: SharedPreferences
    private lateinit var database: ScannerDatabase
    private lateinit var document: Document
    private lateinit var adapter: PreviewAdapter
    /**
     * Null until setupDragAndDrop builds it; it only reacts to drags while attached during sort
     * mode.
     */
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Wraps the base context in the user's chosen language before any resource is loaded, so
     * strings and layouts follow that choice.
     */
    override fun attachBaseContext(newBase: Context) {
        val language = LanguageManager.getSelectedLanguage(newBase)
        val context = LanguageManager.applyLanguage(newBase, language)
        super.attachBaseContext(context)
    }

    override fun onPdfClick() {
        bottomSheet?.dismiss()
        ShareUtils.sharePdf(lifecycleScope, this, docName, images)
    }


    /**
     * Request 12 is the one onItemClicked uses, so a confirmed result redraws only the cell that
     * was opened.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 12 && resultCode == AppCompatActivity.RESULT_OK) {
            if (clickedPosition != -1) adapter.notifyItemChanged(clickedPosition)
        }
    }

    /**
     * Coming from search keeps the normal back stack; otherwise the document list is brought back
     * with CLEAR_TOP and this screen finishes.
     */
    override fun onBackPressed() {
        if (comingFromSearch) {
            super.onBackPressed()
        } else {
            val intent = Intent(this, DocListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_document)

        // From Android 11 the window stops fitting system windows; on 9 and 10 the older layout
        // flags do the same. Android 10 gets a transparent bar and 9 a translucent colour; below 9
        // none of this runs and no inset listener is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            window.setDecorFitsSystemWindows(false)
            applyBottomInsets()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            } else {
                window.navigationBarColor = ContextCompat.getColor(this, R.color.translucentNavigationBarColor)
            }
            val decorView = window.decorView
            // Lay the content out behind the navigation bar
            var flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            decorView.systemUiVisibility = decorView.systemUiVisibility or flag
            applyBottomInsets()
        }

        // Both extras are required; a missing one makes !! throw and the activity fails to start.
        docName = intent.getStringExtra("doc_name_key")!!
        docNumber = intent.getStringExtra("doc_number_key")!!

        comingFromSearch = intent.getBooleanExtra("coming_from_search", false)
        val fromFilter = intent.getBooleanExtra("coming_from_filter", false)

        lifecycleScope.launch {
            if (fromFilter) {
                // The first-scan event is sent only when the caller set coming_from_filter.
                AnalyticsTracker.Companion!!.trackFirstScan(applicationContext)
            }
        }

        sharedPref = getSharedPreferences("doc_shared_pref", MODE_PRIVATE)
        // Clearing the preferences on every open means a doc number stored by an earlier add-page
        // tap does not linger.
        sharedPref.edit().clear().apply()
        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.loading))
        database = ScannerDatabase.Companion!!.getDatabase(applicationContext)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = docName
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Stores this document's number in the shared preferences before opening the camera, then
        // finishes this screen.
        fab.setOnClickListener {
            val addPageFlashIntent = Intent(this@PreviewDocumentActivity, CameraActivity::class.java)
            sharedPref = getSharedPreferences("doc_shared_pref", MODE_PRIVATE)
            sharedPref.edit().putString("doc_number_key", docNumber).apply()
            startActivity(addPageFlashIntent)
            finish()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolling down shrinks the FAB; scrolling up or a zero dy extends it again.
                if (dy > 0) {
                    if (fab.isExtended) {
                        fab.shrink()
                    }
                } else {
                    if (!fab.isExtended) {
                        fab.extend()
                    }
                }
            }
        })

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        // getDimension returns pixels, the unit that the adapter and the decoration both take.
        val margin = resources.getDimension(R.dimen.preview_image_margin).roundToInt()
        // The activity is passed as the item listener, so taps and long presses arrive in
        // onItemClicked and onItemLongClicked.
        adapter = PreviewAdapter(images, screenWidth, margin, this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = adapter
        // The margin is used both as list padding and as each item's offset on every side, so
        // edges and gaps match: with an 8 px margin, two cells are 16 px apart and the outer cells
        // sit 16 px from the list edge.
        recyclerView.setPadding(margin, margin, margin, margin)
        recyclerView.clipToPadding = false
        recyclerView.clipChildren = false
        recyclerView.addItemDecoration(MarginItemDecoration(margin))

        lifecycleScope.launch {
            progressDialog.show()
            images.addAll(withContext(Dispatchers.IO) {
                // The document row must exist, otherwise !! throws. The pages are read off the
                // main thread; the list is filled and the adapter notified back on the main thread.
                document = database.getDocumentDao().getDocument(docNumber)!!
                database.getImageDao().getImagesByDocNumber(docNumber)
            })
            adapter.notifyDataSetChanged()
            progressDialog.dismiss()
        }

        setupDragAndDrop()
    }

    /**
     * Builds the drag helper without attaching it; sort mode attaches and detaches it. Drags are
     * allowed in all four directions, and the zero swipe flags turn swiping off.
     */
    private fun setupDragAndDrop() {
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = recyclerView.getChildAdapterPosition(viewHolder.itemView)
                val toPosition = recyclerView.getChildAdapterPosition(target.itemView)
                // Moves the page inside sortedImages: from 0 to 2 in [A, B, C, D], removing A
                // gives [B, C, D] and inserting at 2 gives [B, C, A, D].
                val image = sortedImages[fromPosition]
                sortedImages.removeAt(fromPosition)
                sortedImages.add(toPosition, image)
                adapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }
        itemTouchHelper = ItemTouchHelper(callback)

        // Both nudges share one key; onOptionsItemSelected hides the first and onItemClicked hides
        // the second.
        NudgeHelper.showNudge("nude_preview", WeakReference(nudgeLinearLayout), "translationY", 30.0f, 40.0f, 30.0f)
        NudgeHelper.showNudge("nude_preview", WeakReference(nudgeLinearLayout2), "translationY", -100.0f, -110.0f, -100.0f)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.preview_menu, menu)
        // The restricted MenuBuilder call makes icons show in the overflow menu, hence the lint
        // suppression.
        if (menu is MenuBuilder) menu.setOptionalIconsVisible(true)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Remembers the tapped position so onActivityResult can redraw just that cell after request
     * 12.
     */
    override fun onItemClicked(anchorView: View) {

        NudgeHelper.hideNudge("nude_preview", WeakReference(nudgeLinearLayout2))
        val currentAdapterPosition = recyclerView.getChildAdapterPosition(anchorView)
        val image = images[currentAdapterPosition]
        clickedPosition = currentAdapterPosition
        val showImageActivityIntent = Intent(this, ShowImageActivity::class.java)
        showImageActivityIntent.putExtra("doc_image_key", image)
        showImageActivityIntent.putExtra("doc_name_key", docName)
        startActivityForResult(showImageActivityIntent, 12)
    }

    override fun onItemLongClicked(anchorView: View) {
        // Deletion is not offered while sort mode is active.
        if (actionModeActive) return
        val currentAdapterPosition = recyclerView.getChildAdapterPosition(anchorView)
        val image = images[currentAdapterPosition]
        val areYouSureDeleteImageDialog = MaterialAlertDialogBuilder(this)
        areYouSureDeleteImageDialog.setMessage(getString(R.string.are_you_sure_delete_this_image))
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel), DismissClickListener)
            .setPositiveButton(getString(R.string.delete), DeleteClickListener(image, currentAdapterPosition))
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        NudgeHelper.hideNudge("nude_preview", WeakReference(nudgeLinearLayout))
        // The progress dialog stays up while generatePdfAndChooser suspends in the activity's
        // scope.
        if (item.itemId == R.id.pdf_action) {
            lifecycleScope.launch {
                progressDialog.show()
                ShareUtils.generatePdfAndChooser(this, this@PreviewDocumentActivity, docName, images)
                progressDialog.dismiss()
            }
            return true
        } else if (item.itemId == R.id.share_action) {
            // This branch returns no true of its own, so after showing the sheet it falls through
            // to the superclass result.
            bottomSheet = ShareBottomSheet.Companion!!.newInstance("", "")
            bottomSheet?.setStyle(
                BottomSheetDialogFragment.STYLE_NORMAL,
                R.style.CustomBottomSheetDialogTheme_AppBarColorStatusBar
            )
            bottomSheet?.show(supportFragmentManager, "share_dialog_fragment")
        } else if (item.itemId == R.id.rename_action) {
            showRenameDialog()
            return true
        } else if (item.itemId == R.id.sort_action) {
            val callback = object : ActionMode.Callback {
                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    item ?: return true
                    if (item.itemId == R.id.done_action) {
                        lifecycleScope.launch {
                            // The grid's list takes the new order here on the main thread, before
                            // finishing the mode redraws the grid.
                            images.clear()
                            images.addAll(sortedImages)
                            progressDialog.show()
                            withContext(Dispatchers.IO) {
                                // The last page in the new order becomes the document's
                                // latestImagePath.
                                val lastImage = sortedImages.last()
                                // Re-read, as a rename or delete since loading has changed the stored row
                                document = database.getDocumentDao().getDocument(docNumber)!!
                                document.latestImagePath = lastImage.filePath
                                database.getDocumentDao().updateDocument(document)
                                // Pages take their new index plus one as their number, and only
                                // rows whose number changed are written. For [C, A, B] holding 3,
                                // 1, 2, C becomes 1, A 2 and B 3.
                                sortedImages.forEachIndexed { index, image ->
                                    if (image.pageNo != index + 1) {
                                        withContext(Dispatchers.IO) {
                                            image.pageNo = index + 1
                                            database.getImageDao().update(image)
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged()
                            progressDialog.dismiss()
                        }
                        mode?.finish()
                    }
                    return true
                }

                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    // Sorting works on a snapshot of the current order, so Cancel leaves images
                    // untouched.
                    sortedImages.clear()
                    sortedImages.addAll(images)
                    attachItemTouchHelper()
                    actionModeActive = true
                    window.statusBarColor = ContextCompat.getColor(this@PreviewDocumentActivity, R.color.colorAccent)

                    fab.hide()
                    menuInflater.inflate(R.menu.preview_contextual_action_bar, menu)
                    return true
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    detachItemTouchHelper()
                    adapter.notifyDataSetChanged()
                    actionModeActive = false
                    fab.show()
                    // From Android 6 the status bar goes back to transparent; earlier versions get
                    // the translucent colour.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.statusBarColor = ContextCompat.getColor(this@PreviewDocumentActivity, android.R.color.transparent)
                    } else {
                        window.statusBarColor = ContextCompat.getColor(this@PreviewDocumentActivity, R.color.translucentStatusBarColor)
                    }
                }

                // Returning false tells the framework the contextual menu needs no update.
                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    return false
                }
            }
            // startSupportActionMode may return null, so the title is set through a safe call.
            val actionMode = startSupportActionMode(callback)
            actionMode?.title = getString(R.string.long_press_to_sort)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request 11 comes from onImageGalleryClick; only a first result of granted saves the
        // pages, anything else shows the denial message.
        if (requestCode == 11) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lifecycleScope.launch {
                    val message: String
                    val isSuccess = ShareUtils.saveImagesToGallery(this@PreviewDocumentActivity, images)
                    message = if (isSuccess) getString(R.string.images_saved_in_gallery)
                    else getString(R.string.error_saving_images_in_gallery)
                    Snackbar.make(recyclerView, message, Snackbar.LENGTH_SHORT).show()
                }
            } else Snackbar.make(recyclerView, getString(R.string.storage_permission_denied), Snackbar.LENGTH_SHORT)
                .show()
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Opens a non-cancelable dialog pre-filled with the current name; only the close button or a
     * successful continue dismisses it.
     */
    private fun showRenameDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.rename_dialog_layout, null)
        val continueButton = dialogView.findViewById<Button>(R.id.continueButton)
        val closeImageButton = dialogView.findViewById<ImageButton>(R.id.closeImageButton)
        val docNameEditText = dialogView.findViewById<TextInputEditText>(R.id.docNameEditText)
        val progress = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        docNameEditText.setText(docName)

        val alertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        alertDialog.show()

        closeImageButton.setOnClickListener { alertDialog.dismiss() }

        continueButton.setOnClickListener {
            var enteredName = docNameEditText.text.toString()
            enteredName = enteredName.trim()

            // The name is trimmed first, then rejected when empty or containing either slash: "
            // Notes " is accepted as "Notes", while "a/b" or "   " show the error.
            if (enteredName.isEmpty() || enteredName.contains("/") || enteredName.contains("\\")) {
                docNameEditText.error = getString(R.string.invalid_name)
                return@setOnClickListener
            }
            // An unchanged name closes the dialog with no database write.
            if (enteredName == docName) {
                alertDialog.dismiss()
                return@setOnClickListener
            }

            continueButton.visibility = View.INVISIBLE
            progress.visibility = View.VISIBLE
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    val document = database.getDocumentDao().getDocument(docNumber)
                    if (document != null) {
                        // The new row keeps the stored number, timestamp and latest image path,
                        // and takes the entered name, the current time and the current page count.
                        val newDocument = Document(
                            document.docNumber, enteredName, document.timeStamp,
                            System.currentTimeMillis(), document.latestImagePath, images.size
                        )
                        database.getDocumentDao().updateDocument(newDocument)
                    }
                }
            }
            // Title, snackbar and success count update right after the write is launched, without
            // waiting for it to complete.
            RateUsManager.instance.incrementSuccessfulTaskCount(this)
            docName = enteredName
            supportActionBar?.title = docName
            alertDialog.dismiss()
            Snackbar.make(
                recyclerView,
                getString(R.string.doc_renamed),
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Runs after the user confirms deleting one page; the page and its adapter position are fixed
     * when the dialog is built.
     */
    private inner class DeleteClickListener(private val image: Image,
                                            private val position: Int) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            lifecycleScope.launch {
                progressDialog.show()
                // The file, the image row and the fresh document row are handled in one background
                // step, so the document reflects the deletion.
                val updatedDocument = withContext(Dispatchers.IO) {
                    File(image.filePath).delete()
                    database.getImageDao().delete(image)
                    database.getDocumentDao().getDocument(docNumber)
                }
                images.remove(image)
                // With pages left, the document takes the last remaining page as its latest image
                // and the new count; with none left the document row is deleted and the user is
                // sent back to the list.
                if (images.isNotEmpty()) {
                    if (updatedDocument != null) {
                        val updated = Document(
                            updatedDocument.docNumber, updatedDocument.docName, updatedDocument.timeStamp,
                            System.currentTimeMillis(), images.last().filePath, images.size
                        )
                        withContext(Dispatchers.IO) { database.getDocumentDao().updateDocument(updated) }
                    }
                } else {
                    if (updatedDocument != null) {
                        withContext(Dispatchers.IO) { database.getDocumentDao().deleteDocument(updatedDocument) }
                    }
                    progressDialog.dismiss()
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.document_deleted),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    val docListIntent = Intent(this@PreviewDocumentActivity, DocListActivity::class.java)
                    docListIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(docListIntent)
                    finish()
                    return@launch
                }
                updatePageNo()
                adapter.notifyItemRemoved(position)
                // Cells after the removed one are redrawn so their page numbers show: with five
                // pages and position 1 deleted, four remain and cells 1 to 3 (4 - 1 = 3 items) are
                // refreshed.
                adapter.notifyItemRangeChanged(position, images.size - position)
                progressDialog.dismiss()
                Snackbar.make(recyclerView, getString(R.string.image_deleted), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shares the page files as images with no PDF step.
     */
    override fun onImageClick() {
        bottomSheet?.dismiss()
        ShareUtils.shareImages(this, images)
    }

    /**
     * Saves at once when allowed; otherwise it asks for the storage permission with request 11,
     * and onRequestPermissionsResult saves after a grant.
     */
    override fun onImageGalleryClick() {
        bottomSheet?.dismiss()
        if (hasStoragePermission()) {
            lifecycleScope.launch {
                val message: String
                val isSuccess = ShareUtils.saveImagesToGallery(this@PreviewDocumentActivity,
                    images)
                message = if (isSuccess) getString(R.string.images_saved_in_gallery)
                else getString(R.string.error_saving_images_in_gallery)
                Snackbar.make(toolbar, message, Snackbar.LENGTH_SHORT).show()
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
        }
    }


    /**
     * Hands the PDF job to ShareUtils' password dialog, which runs in the activity's lifecycle
     * scope.
     */
    override fun onPdfPasswordClick() {
        bottomSheet?.dismiss()
        ShareUtils.showPasswordDialog(lifecycleScope, this, docName, images)
    }

    // MediaStore inserts need no storage permission from Android 10, where it is no longer granted
    private fun hasStoragePermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)

    /**
     * Only the bottom padding follows the navigation bar inset, so the left, top and right padding
     * keep the margin from onCreate.
     */
    private fun applyBottomInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { view, insets ->
            val systemBars = insets.systemWindowInsets
            view.updatePadding(bottom = systemBars.bottom)
            insets
        }
    }

    /**
     * Called when sort mode starts; after this, drags on the grid reach onMove.
     */
    private fun attachItemTouchHelper() {
        itemTouchHelper?.attachToRecyclerView(recyclerView)
    }

    /**
     * Attaching to null unhooks the helper, so drags stop outside sort mode.
     */
    private fun detachItemTouchHelper() {
        itemTouchHelper?.attachToRecyclerView(null)
    }

    // Renumbers the pages after a removal and keeps the list ordered by page number
    private suspend fun updatePageNo() {
        // Deleting page 2 of pages 1, 2, 3 leaves 1 and 3, and the second becomes 2; unchanged
        // pages are not written.
        images.forEachIndexed { index, image ->
            if (image.pageNo != index + 1) {
                withContext(Dispatchers.IO) {
                    image.pageNo = index + 1
                    database.getImageDao().update(image)
                }
            }
        }
        if (images.size > 1) images.sortWith(PageNumberComparator())
    }

    /**
     * compareValues puts a null page number or a null image before any numbered one.
     */
    class PageNumberComparator : Comparator<Image> {
        override fun compare(o1: Image?, o2: Image?): Int =
            compareValues(o1?.pageNo, o2?.pageNo)
    }

    /**
     * Adds the same margin on all four sides of every item, with no special case for the grid's
     * edges.
     */
    private class MarginItemDecoration constructor(
        private val margin: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect,
                                    view: View,
                                    parent: RecyclerView,
                                    state: RecyclerView.State) {
            outRect.set(margin, margin, margin, margin)
        }
    }

    /**
     * Shared singleton for the Cancel button; it only closes the dialog.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }
}
