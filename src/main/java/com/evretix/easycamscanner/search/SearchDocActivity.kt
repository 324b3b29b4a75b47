/*
 * Lets the user search stored documents by name, show matches in a paged list, open one for
 * preview, and share a document's images as images, a PDF, a password-protected PDF or a gallery
 * save. Typed text becomes a pattern with a trailing "%" wildcard, which loadSearchResults hands
 * to the document DAO; it observes the paged result and pushes each list to the adapter. Sharing
 * runs in two steps: onShareClicked first fills selectedDocName and selectedPaths from the image
 * DAO and then opens the share sheet, whose callbacks read that shared state. Saving to the
 * gallery needs storage permission, and when it is missing the save is retried from
 * onRequestPermissionsResult.
 */
package com.evretix.easycamscanner.search

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagedList
import androidx.paging.toLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.ScannerDatabase
import com.evretix.easycamscanner.language.LanguageManager
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import app.document.adapter.DocumentAdapter
import app.listener.DocumentListener
import app.share.ShareBottomSheet
import app.share.ShareUtils
import kotlinx.android.synthetic.main.activity_search_doc.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Acts as the adapter's item listener and as the share sheet's listener, so list taps and share
 * choices all come back to these overrides.
 */
class SearchDocActivity : AppCompatActivity(), DocumentListener, ShareBottomSheet.ShareListener {

    private lateinit var database: ScannerDatabase
    private lateinit var adapter: DocumentAdapter

    private lateinit var progressDialog: ProgressDialog

    /**
     * Set only in onShareClicked, and the share callbacks that read it can only fire from the
     * sheet opened after that.
     */
    private lateinit var selectedDocName: String
    /**
     * Reused across shares: each onShareClicked clears it and refills it with the chosen
     * document's image file paths.
     */
    private val selectedPaths = ArrayList<String>()

    private var shareDialog: ShareBottomSheet? = null

    /**
     * The current query's stream, kept so its observer can be removed before a new query replaces
     * it.
     */
    private var searchResults: LiveData<PagedList<Document>>? = null

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context in the stored language before super runs, so this activity's
        // resources and strings resolve in that locale.
        val context = LanguageManager.changeLanguage(newBase, LanguageManager.getSelectedLanguage(newBase))
        super.attachBaseContext(context)
    }

    override fun onPdfPasswordClick() {
        shareDialog?.dismiss()
        ShareUtils.showPasswordDialogForPaths(lifecycleScope, this, selectedDocName, selectedPaths)
    }

    override fun onImageClick() {
        shareDialog?.dismiss()
        ShareUtils.shareImagesFromPaths(this, selectedPaths)
    }

    /**
     * Without permission, this only requests it; the same request code sends the result to
     * onRequestPermissionsResult, which repeats the save.
     */
    override fun onImageGalleryClick() {
        shareDialog?.dismiss()
        if (hasStoragePermission()) {
            lifecycleScope.launch {
                // saving images in gallery
                if (ShareUtils.saveImagesToGalleryFromPaths(this@SearchDocActivity, selectedPaths)) {
                    Snackbar.make(toolbar, getString(R.string.images_saved_in_gallery), Snackbar.LENGTH_SHORT).show()
                } else {
                    Snackbar.make(toolbar, getString(R.string.error_saving_images_in_gallery), Snackbar.LENGTH_SHORT).show()
                }
            }
        } else {
            //If permission is not granted request permission
            ActivityCompat.requestPermissions(
                this@SearchDocActivity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_EXTERNAL_STORAGE_PERMISSION_GALLERY
            )
        }
    }

    override fun onPdfClick() {
        shareDialog?.dismiss()
        ShareUtils.sharePdfFromFilePathList(lifecycleScope, this, selectedDocName, selectedPaths)
    }

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_doc)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage(getString(R.string.loading))
        // On R and later, edge-to-edge comes from setDecorFitsSystemWindows(false); P and Q use
        // the older layout flags instead, with Q getting a transparent bar and P a translucent
        // colour. Below P none of this runs and the list keeps its default insets.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            window.setDecorFitsSystemWindows(false)
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, BottomInsetsListener)
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                window.navigationBarColor = ContextCompat.getColor(this, android.R.color.transparent)
            } else {
                window.navigationBarColor =
                    ContextCompat.getColor(this, R.color.translucentNavigationBarColor)
            }
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, BottomInsetsListener)
        }

        // search_src_text is the id of the EditText inside the AppCompat SearchView, looked up
        // here to restyle its text and remove its left padding.
        val searchEditText =
            searchView.findViewById(R.id.search_src_text) as EditText
        searchEditText.setHintTextColor(Color.DKGRAY)
        searchEditText.setTextColor(Color.BLACK)

        searchEditText.setPadding(
            0,
            searchEditText.paddingTop,
            searchEditText.paddingRight,
            searchEditText.paddingBottom
        )

        searchView.requestFocus()

        searchView.setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // A null text shows the prompt without running a query, leaving the current list
                // unchanged.
                if (newText == null) {
                    statusTextView.text = getString(R.string.search_for_documents)
                    statusTextView.visibility = View.VISIBLE
                    return true
                }

                // Empty text maps to "", and any other text gets a trailing wildcard, e.g. "inv"
                // becomes "inv%"; submit below applies the same mapping.
                val query = if (newText.isEmpty()) {
                    ""
                } else {
                    "$newText%"
                }

                loadSearchResults(query)
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null submitted query is ignored, and returning true in either case marks the
                // event as handled.
                if (query != null) {
                    val searchPattern = if (query.isEmpty()) {
                        ""
                    } else {
                        "$query%"
                    }
                    loadSearchResults(searchPattern)
                }
                return true
            }

        })

        database = ScannerDatabase.Companion!!.getDatabase(applicationContext)

        adapter = DocumentAdapter(this)

        recyclerView.apply {
            setHasFixedSize(true)
            layoutManager =
                LinearLayoutManager(this@SearchDocActivity, RecyclerView.VERTICAL, false)
            adapter = this@SearchDocActivity.adapter
        }

        // Runs the empty query once, so the list and status text are set before the user types.
        loadSearchResults("")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            REQUEST_EXTERNAL_STORAGE_PERMISSION_GALLERY -> {
                // An empty grantResults array means the request was interrupted, and that is
                // treated the same as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    lifecycleScope.launch {
                        // saving images in gallery
                        if (ShareUtils.saveImagesToGalleryFromPaths(this@SearchDocActivity, selectedPaths)) {
                            Snackbar.make(toolbar, getString(R.string.images_saved_in_gallery), Snackbar.LENGTH_SHORT).show()
                        } else {
                            Snackbar.make(toolbar, getString(R.string.error_saving_images_in_gallery), Snackbar.LENGTH_SHORT).show()
                        }
                    }

                } else {
                    Snackbar.make(recyclerView, getString(R.string.storage_permission_denied), Snackbar.LENGTH_SHORT).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun loadSearchResults(query: String) {
        // Results load in pages of 20, observed until the next query replaces them.
        searchResults?.removeObservers(this)
        // Each call builds a new paged LiveData from the DAO with page size 20, and the pattern
        // reaches searchDocuments unchanged.
        searchResults = database.getDocumentDao().searchDocuments(query).toLiveData(20)
        searchResults!!.observe(
                this,
                object : Observer<PagedList<Document>> {
                    override fun onChanged(pagedList: PagedList<Document>) {
                        adapter.submitList(pagedList)
                        // The status text shows when the new list is empty (the adapter counts the
                        // old list until its diff ends); every other outcome hides it.
                        if (pagedList.size == 0) {
                            if (query == "") {
                                statusTextView.text = getString(R.string.search_for_documents)
                            } else {
                                // The message strips every "%" from the pattern, so "inv%" shows
                                // as the no_results_for text followed by 'inv'; a "%" the user
                                // typed is stripped as well.
                                statusTextView.text =
                                    getString(R.string.no_results_for).plus("'")
                                        .plus(query.replace("%", "")).plus("'")
                            }
                            statusTextView.visibility = View.VISIBLE
                            return
                        }
                        statusTextView.visibility = View.GONE
                    }
                }
            )
    }

    /**
     * Opens the preview with the document's name and number under the keys shown, plus a flag
     * marking the search screen as the caller; items that are not a Document are ignored.
     */
    override fun onItemClicked(item: Any?) {
        if (item is Document) {
            val intent = Intent(this, PreviewDocumentActivity::class.java)
            intent.putExtra("doc_name_key", item.docName)
            intent.putExtra("doc_number_key", item.docNumber)
            intent.putExtra("coming_from_search", true)
            startActivity(intent)
        }
    }

    override fun onShareClicked(document: Document?) {
        if (document == null) {
            return
        }

        // Set at once, on the main thread, before the coroutine fetches the paths.
        selectedDocName = document.docName

        lifecycleScope.launch {
            // Clearing and addAll both run on the main thread, while the DAO read runs on the IO
            // dispatcher; the filter predicate appends each image's filePath in the order the DAO
            // returns them.
            selectedPaths.clear()
            val imagesList: MutableList<String> = withContext(Dispatchers.IO) {
                val filePathList: MutableList<String> = ArrayList()
                database.getImageDao().getImagesByDocNumber(document.docNumber).filter {
                    filePathList.add(it.filePath)
                }
                filePathList
            }
            selectedPaths.addAll(imagesList)

            // The sheet is built only after selectedPaths holds the full list, so any option
            // picked in it works on this document's images. Both arguments are empty strings, and
            // the sheet is shown under the "share_dialog_fragment" tag.
            shareDialog = ShareBottomSheet.Companion!!.newInstance("", "")
            shareDialog?.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme_AppBarColorStatusBar)
            shareDialog?.show(supportFragmentManager, "share_dialog_fragment")

        }
    }

    override fun onItemLongClicked(item: Any?) {

    }

    // Pads the view's bottom by the bottom window inset
    private object BottomInsetsListener : OnApplyWindowInsetsListener {
        /**
         * Replaces the bottom padding instead of adding to it: a 48 px bottom inset gives exactly
         * 48 px of bottom padding, whatever the layout set. The insets are returned unchanged, not
         * consumed.
         */
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val insetBottom = insets.systemWindowInsets.bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, insetBottom)
            return insets
        }

    }

    companion object {
        // Request code for the storage permission needed to save images in the gallery
        private const val REQUEST_EXTERNAL_STORAGE_PERMISSION_GALLERY = 14
    }
}
