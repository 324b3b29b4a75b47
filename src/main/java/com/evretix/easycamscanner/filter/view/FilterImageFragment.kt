/*
 * Shows one scanned page and swaps it between the original bitmap and filtered versions produced
 * by ImageNative. Each page's chosen filter is stored in the activity-scoped FilterViewModel's
 * filterSelectionMap under this fragment's position, so the choice outlives this fragment's view
 * and is visible to anything sharing that view model. onViewCreated starts loading the file
 * through Glide, and when the bitmap arrives the stored choice is reapplied, defaulting to the
 * original. Each filter setter skips work when currentMode already matches, runs the native filter
 * on Dispatchers.Default, then updates the view, currentMode and the map.
 */
package com.evretix.easycamscanner.filter.view

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.filter.viewmodel.FilterViewModel
import co.invoid.scannerapp.nativecode.ImageNative
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.evretix.easycamscanner.R
import java.io.File
import kotlinx.android.synthetic.main.fragment_filter_image.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterImageFragment : Fragment() {

    private lateinit var filePath: String
    private  var position: Int = 0
    private var originalBitmap: Bitmap? = null
    private lateinit var rootViewModel: FilterViewModel
    private val imageNative: ImageNative = ImageNative()
    // Filter shown: 0 original, 1 magic color, 2 black & white, 3 gray; -1 before any is shown
    private var currentMode: Int= -1

    companion object {
        /**
         * The bundle keys here must match the ones read in onCreate, and keeping the values in
         * arguments lets the framework recreate the fragment with the same page.
         */
        fun newInstance(filePath: String, position: Int): FilterImageFragment {
            val args = Bundle()
            val fragment = FilterImageFragment()
            args.putString("file_path", filePath)
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If arguments is null, filePath stays uninitialized and loadImage fails when it reads
            // it.
            filePath = it.getString("file_path")!!
            position = it.getInt("position")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter_image, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity scope lets every page's fragment read and write the same selection map.
        rootViewModel =
            ViewModelProvider(requireActivity()).get(FilterViewModel::class.java)


        // This must run after rootViewModel is assigned, because onResourceReady reads the map.
        loadImage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view starts blank, so the stored filter is applied to it again.
        currentMode = -1
    }

    private fun loadImage() {
        cardProgressBar.visibility = View.VISIBLE
        val fileData = File(filePath)

        Glide.with(imageView)
            .asBitmap()
            .load(filePath)
            .signature(ObjectKey(fileData.lastModified()))
            .into(object : CustomViewTarget<ImageView, Bitmap>(imageView) {
                override fun onResourceCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The unfiltered bitmap is kept so every filter works from the source image
                    // rather than from a previously filtered one.
                    originalBitmap  = resource
                    // Re-apply the filter previously chosen for this page
                    rootViewModel.filterSelectionMap[position]?.let {selectedFilterPosition->
                        if(selectedFilterPosition == 0) {
                            showOriginal()
                        } else {
                            if(selectedFilterPosition == 1) {
                                // The filter setters suspend, so they need a coroutine; the result
                                // is applied once the filter finishes, unless the view is gone by then.
                                viewLifecycleOwner.lifecycleScope.launch {
                                    setMagicColorBmp()
                                }
                            } else if(selectedFilterPosition == 3) {
                                viewLifecycleOwner.lifecycleScope.launch {
                                    setGrayBmp()
                                }
                            } else if(selectedFilterPosition == 2) {
                                viewLifecycleOwner.lifecycleScope.launch {
                                    setBWBmp()
                                }
                            }
                        }
                    } ?: kotlin.run {
                        // With no stored entry, the page shows the original and showOriginal
                        // records 0 for it.
                        showOriginal()
                    }

                    // The progress card is hidden right away, even while a launched filter may
                    // still be computing.
                    cardProgressBar.visibility = View.INVISIBLE
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // After a failure originalBitmap stays null, so the setters return false and
                    // showOriginal does nothing.
                    cardProgressBar.visibility = View.INVISIBLE
                }
            })
    }


    fun showOriginal() {
        // Does nothing until a bitmap has loaded, and then the map is left unchanged.
        originalBitmap?.let {
            imageView.setImageBitmap(it)
            currentMode = 0
            rootViewModel.filterSelectionMap[position] = 0
        }

    }

    suspend fun setGrayBmp(): Boolean {
        // Already showing gray, so true is returned without recomputing.
        if(currentMode == 3) {
            return true
        }
        originalBitmap?.let {bitmap->
            val bmp = withContext(Dispatchers.Default) {
                // The native filter runs on a background dispatcher. When withContext returns,
                // execution resumes on the caller's dispatcher, which is main when launched from
                // lifecycleScope, so the view is updated there.
                imageNative.getGrayBitmap(
                    bitmap
                )
            }

            imageView.setImageBitmap(bmp)
            currentMode = 3
            rootViewModel.filterSelectionMap[position] = 3
        } ?: kotlin.run {
            // This returns false from setGrayBmp itself, not just from the lambda, when no bitmap
            // has loaded.
            return false
        }
        return true
    }

    suspend fun setMagicColorBmp(): Boolean {
        // The same early exit applies here: true is returned if magic color is already shown.
        if(currentMode == 1) {
            return true
        }

        originalBitmap?.let {bitmap->
            val bmp = withContext(Dispatchers.Default) {
                imageNative.getMagicColorBitmap(
                    bitmap
                )

            }

            imageView.setImageBitmap(bmp)
            currentMode = 1
            rootViewModel.filterSelectionMap[position] = 1

        } ?: kotlin.run {
            // With no loaded bitmap there is nothing to filter, so false is returned.
            return false
        }
        return true
    }



    suspend fun setBWBmp(): Boolean {
        // The same early exit applies here: true is returned if black and white is already shown.
        if(currentMode == 2) {
            return true
        }
        originalBitmap?.let {bitmap->
            val bmp = withContext(Dispatchers.Default) {
                    imageNative.getBWBitmap(
                        bitmap
                    )
                }


            imageView.setImageBitmap(bmp)
            currentMode = 2
            // The stored value 2 is what onResourceReady maps back to setBWBmp when the view is
            // rebuilt.
            rootViewModel.filterSelectionMap[position] = 2
        } ?: run {
            return false
        }

        return true
    }
}
