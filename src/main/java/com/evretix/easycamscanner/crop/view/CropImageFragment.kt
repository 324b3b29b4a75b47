/*
 * Shows one photo for cropping. Glide loads it with a rotation applied, and a four-corner polygon
 * is then placed over the displayed image, either from detected edges or from points saved
 * earlier. Per-page state lives in the activity-scoped CropViewModel's cropDataMap, keyed by
 * position, and onViewCreated chooses a fresh load or a restore depending on whether an entry
 * exists. After Glide delivers the bitmap, placement is posted to the ImageView, and a Main-thread
 * coroutine sizes the polygon, feeds the magnifier and reveals the polygon. If the host activity
 * implements CropCallbacks, it is told when loading starts, when points are ready, and when
 * magnifying starts and pauses.
 */
package com.evretix.easycamscanner.crop.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.crop.model.CropData
import app.crop.viewmodel.CropImageViewModel
import app.crop.viewmodel.CropViewModel
import app.transform.RotateTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.evretix.easycamscanner.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class CropImageFragment : Fragment(), PolygonView.OnMagnifyListener {
    /**
     * Picked up in onAttach only when the host context implements it; otherwise callbacks stays
     * null and every notification is skipped.
     */
    interface CropCallbacks {
        fun onProgressStart()
        fun onPaused()
        fun onPointsReady()
        fun onMagnifyStart()
    }

    /**
     * Set in onCreate from the arguments, so the fragment must be built through newInstance before
     * any image load reads it.
     */
    private lateinit var photoPath: String
    /**
     * Key into rootViewModel.cropDataMap; it stays 0 when no arguments were given.
     */
    private var position = 0
    private lateinit var viewModel: CropImageViewModel
    private lateinit var rootViewModel: CropViewModel
    private var callbacks: CropCallbacks? = null
    /**
     * Full rotated bitmap from Glide; edge detection reads it, and the magnifier gets a copy
     * scaled to imageWidth by imageHeight.
     */
    private lateinit var glideBitmap: Bitmap
    /**
     * Displayed image size in pixels, recomputed by updateImageScale on each placement;
     * applyCropPoints uses whatever the last placement left here.
     */
    private var imageWidth: Int = 1
    private var imageHeight: Int = 1
    /**
     * Degrees of clockwise turn handed to RotateTransformation; rotateImage steps it by 90 within
     * 0 until 360.
     */
    var rotation = 0f
        private set
    /**
     * Main dispatcher so the launched blocks can touch views directly; onDestroyView cancels only
     * its children, so the scope stays usable for a new view.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            photoPath = it.getString(PHOTO_PATH)!!
            position = it.getInt(POSITION)
        }
    }

    /**
     * Called by PolygonView when a drag ends; the adjusted corners become currentEdgePoints so a
     * later restore shows them, and apply does nothing when no entry exists for this position.
     */
    override fun onMagnifyEnd() {
        callbacks?.onPaused()
        // Save the current points in rootViewModel
        val cropData = rootViewModel.cropDataMap[position]
        cropData?.apply {
            currentEdgePoints = requireView().findViewById<PolygonView>(R.id.polygonView).points
        }
        rootViewModel.cropDataMap[position] = cropData
        requireView().findViewById<MagnifierImageView>(R.id.magnifierImageView).hide()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CropCallbacks) callbacks = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflate the crop layout defined in xml
        return inflater.inflate(R.layout.crop_image_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // viewModel is scoped to this fragment, while rootViewModel is scoped to the activity and
        // so is shared by every page.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(activity!!.application)).get(CropImageViewModel::class.java)
        rootViewModel = ViewModelProvider(requireActivity()).get(CropViewModel::class.java)
        val cropData =rootViewModel.cropDataMap[position]
        // No stored entry means first visit: load unrotated and detect edges; otherwise reuse the
        // saved rotation and points.
        if (cropData == null){
            loadRotatedImage(0f)
        }else{
            rotation = cropData.rotation
            loadCropDataImage(cropData)
        }

        requireView().findViewById<PolygonView>(R.id.polygonView).setOnMagnifyListener(this)
    }


    // Load the image with rotation in background
    private fun loadRotatedImage(rotation : Float){
        // The polygon stays invisible until showPolygon runs at the end of placement.
        showProgress()
        val imageView = requireView().findViewById<ImageView>(R.id.sourceImageView)
        Glide
            .with(imageView)
            .asBitmap()
            .load(photoPath)
            .transform(RotateTransformation(rotation,photoPath))
            .into(object : CustomViewTarget<ImageView, Bitmap>(imageView) {
                override fun onLoadFailed(errorDrawable: Drawable?) {}
                override fun onResourceCleared(placeholder: Drawable?) {}
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    glideBitmap = resource
                    requireView().findViewById<ImageView>(R.id.sourceImageView).setImageBitmap(resource)
                    // Posting defers placement until the ImageView has handled the new bitmap, so
                    // updateImageScale reads an imageMatrix that fits this image.
                    requireView().findViewById<ImageView>(R.id.sourceImageView).post {
                        setCroppingPoints()
                    }
                }
            })
    }

    // Load the image with the saved rotation and restore the saved crop points
    private fun loadCropDataImage(cropData: CropData){
        showProgress()
        val imageView = requireView().findViewById<ImageView>(R.id.sourceImageView)
        Glide
            .with(imageView)
            .asBitmap()
            .load(photoPath)
            .transform(RotateTransformation(cropData.rotation,photoPath))
            .into(GlideBitmapTarget(cropData, imageView))
    }


    //  Glide target that restores the saved crop points once the bitmap is loaded
    inner class GlideBitmapTarget(private val cropData: CropData, view: ImageView) : CustomViewTarget<ImageView, Bitmap>(view) {
        override fun onLoadFailed(errorDrawable: Drawable?) {}
        override fun onResourceCleared(placeholder: Drawable?) {}
        /**
         * Same sequence as in loadRotatedImage, but placement goes through
         * setPreviousDataCroppingPoints with the saved cropData.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            glideBitmap = resource
            requireView().findViewById<ImageView>(R.id.sourceImageView).setImageBitmap(resource)
            requireView().findViewById<ImageView>(R.id.sourceImageView).post(RestorePointsRunnable())
        }

        private inner class RestorePointsRunnable : Runnable {
            override fun run() {
                setPreviousDataCroppingPoints(cropData)
            }

        }

    }


    /*
      Returning boolean representing current state
      of showing detected edges or default corners
     */

    fun applyCropPoints():Boolean {
        // Toggles between detected edges and default corners and records the choice in the stored
        // entry; when no entry exists, the polygon gets null points and true is returned.
        val polygonView = requireView().findViewById<PolygonView>(R.id.polygonView)
        val cropData = rootViewModel.cropDataMap[position]
        // Default corners are rebuilt from the current imageWidth and imageHeight; the detected
        // map is taken from the entry as stored.
        if (cropData != null && cropData.isShowingDetectedEdges) {
            val defaultMap = viewModel.getDefaultEdgePoints(imageWidth, imageHeight)
            polygonView.points = defaultMap
            cropData.isShowingDetectedEdges= false
            cropData.currentEdgePoints = defaultMap
        } else {
            polygonView.points = cropData?.detectedEdgePoints
            cropData?.currentEdgePoints = cropData?.detectedEdgePoints
            cropData?.isShowingDetectedEdges = true
        }

        requireView().findViewById<PolygonView>(R.id.polygonView).invalidate()
        rootViewModel.cropDataMap[position] = cropData
        return cropData?.isShowingDetectedEdges ?: true
    }


    fun rotateImage():Float {
        // Example: 270 gives (270 + 90) % 360 = 0. The reload runs setCroppingPoints, which
        // replaces this page's entry, so earlier manual corner edits are lost.
        rotation = (rotation + 90f) % 360
        loadRotatedImage(rotation)
        return rotation
    }

    /**
     * Reuses the saved scale factors instead of recomputing them from the source size, but still
     * measures the current display size first.
     */
    private fun setPreviousDataCroppingPoints(cropData : CropData){
        updateImageScale()
        scope.launch {

            val screenBitmap = Bitmap.createScaledBitmap(glideBitmap,imageWidth,imageHeight,false)
            requireView().findViewById<MagnifierImageView>(R.id.magnifierImageView).setBitmap(screenBitmap,cropData.widthScaleFactor,cropData.heightScaleFactor)

            // Detect edges if no points were saved
            val map = cropData.currentEdgePoints ?: viewModel.getEdgePoints(glideBitmap, imageWidth, imageHeight)

            // The polygon view extends padding beyond each image edge and is centred; for example,
            // a 600x800 image with 16px padding gives a 632x832 view.
            val padding = resources.getDimension(R.dimen.scanPadding).toInt()
            val layoutParams = FrameLayout.LayoutParams(imageWidth + 2 * padding, imageHeight + 2 * padding)
            layoutParams.gravity = Gravity.CENTER
            val polygonView = requireView().findViewById<PolygonView>(R.id.polygonView)
            polygonView.layoutParams = layoutParams
            polygonView.points = map
            showPolygon()
        }

    }

    private fun setCroppingPoints(){
        updateImageScale()
        scope.launch {
            // Sizes are swapped below because this source size does not include the rotation that
            // Glide applies.
            val sourceSize = viewModel.getScaledSize(photoPath)
            // Swap the source dimensions when the image is turned sideways
            val originalWidth: Int
            val originalHeight: Int
            // 90 and 270 give a remainder of 90 and swap width and height; 0 and 180 keep them.
            if (rotation.toInt() % 180 == 0) {
                originalWidth = sourceSize.first
                originalHeight = sourceSize.second
            } else {
                originalWidth = sourceSize.second
                originalHeight = sourceSize.first
            }
            // Ratio of source size to displayed size; for example, 3000 source pixels shown across
            // 750 gives 4.0.
            val widthScaleFactor = (originalWidth.toFloat() / imageWidth)
            val heightScaleFactor = (originalHeight.toFloat() / imageHeight)
            val screenBitmap = Bitmap.createScaledBitmap(glideBitmap, imageWidth, imageHeight, false)
            requireView().findViewById<MagnifierImageView>(R.id.magnifierImageView).setBitmap(screenBitmap,widthScaleFactor,heightScaleFactor)

            // Detection runs on the full bitmap but is given the displayed size, so the points
            // come back in display coordinates.
            val map = viewModel.getEdgePoints(glideBitmap, imageWidth, imageHeight)

            val padding = resources.getDimension(R.dimen.scanPadding).toInt()
            val layoutParams = FrameLayout.LayoutParams(imageWidth + 2 * padding, imageHeight + 2 * padding)
            layoutParams.gravity = Gravity.CENTER
            val polygonView = requireView().findViewById<PolygonView>(R.id.polygonView)
            polygonView.layoutParams = layoutParams

            var currentMap = map
            var isShowingDetected = false
            // if detected points are within this margin , set the default to the corners
            val minSizeRatio = 0.2f

            // map contains both the corresponding 4 button points and their x,y
            // check if PointFs are null before calculating
            map[0]?.x?.let {tlX->
                map[1]?.x?.let {trX->
                    map[0]?.y?.let {tlY->
                        map[2]?.y?.let {blY->
                            val widthRatio = (trX - tlX)/imageWidth
                            // Width uses the x of map[1] minus map[0], and height uses the y of
                            // map[2] minus map[0], each divided by the displayed size.
                            val heightRatio = (blY - tlY)/imageHeight
                            // Both ratios must be small to fall back. For example, on 1000x800, a
                            // span of 150 by 100 gives 0.15 and 0.125, so corners are used; a span
                            // of 150 by 400 keeps the detected points.
                            if (widthRatio < minSizeRatio && heightRatio < minSizeRatio ) {
                                val defaultMap = viewModel.getDefaultEdgePoints(imageWidth, imageHeight)
                                currentMap = defaultMap
                                isShowingDetected = false
                                requireView().findViewById<PolygonView>(R.id.polygonView).points = defaultMap
                            }else{
                                requireView().findViewById<PolygonView>(R.id.polygonView).points = map
                                isShowingDetected = true
                            }
                        }
                    }
                }
            }

            // Store crop data in rootViewModel crop data map
            val cropData = CropData(
                rotation,
                currentMap,
                map,
                isShowingDetected,
                originalWidth,
                originalHeight,
                widthScaleFactor,
                heightScaleFactor,
                null
            )
            // If map[0], map[1] or map[2] lacks coordinates, the polygon points are never set
            // above, yet the saved data still holds the detected map as current with
            // isShowingDetectedEdges false.
            rootViewModel.cropDataMap[position] = cropData
            // Reveals the polygon and notifies the host only after the entry is stored, so the
            // host can read it.
            showPolygon()
        }
    }

    /**
     * Displayed size is the drawable's intrinsic size times the matrix scale, and translation is
     * ignored; for example, 1200x1600 at scale 0.5 gives 600x800. A drawable must already be set.
     */
    private fun updateImageScale() {
        val values = FloatArray(9)
        val matrix = requireView().findViewById<ImageView>(R.id.sourceImageView).imageMatrix
        matrix.getValues(values)
        val scaleX = values[Matrix.MSCALE_X]
        val scaleY = values[Matrix.MSCALE_Y]
        val drawable: Drawable = requireView().findViewById<ImageView>(R.id.sourceImageView).drawable
        val origW: Int = drawable.intrinsicWidth
        val origH: Int = drawable.intrinsicHeight
        imageHeight = (origH * scaleY).roundToInt()
        imageWidth = (origW * scaleX).roundToInt()
    }

    /**
     * Called at the start of each load; it hides the polygon so stale points are never shown over
     * the new bitmap.
     */
    private fun showProgress() {
        requireView().findViewById<CardView>(R.id.cardProgressBar).visibility = View.VISIBLE
        requireView().findViewById<PolygonView>(R.id.polygonView).visibility = View.INVISIBLE
        callbacks?.onProgressStart()
    }

    /**
     * Ends the progress state begun by showProgress.
     */
    private fun showPolygon() {
        requireView().findViewById<CardView>(R.id.cardProgressBar).visibility = View.INVISIBLE
        requireView().findViewById<PolygonView>(R.id.polygonView).visibility = View.VISIBLE
        callbacks?.onPointsReady()
    }


    companion object {
        private const val PHOTO_PATH = "photo_path"
        private const val POSITION = "position"
        /**
         * The only route that fills PHOTO_PATH and POSITION, which onCreate reads back.
         */
        fun newInstance(photoPath : String, position: Int) = CropImageFragment().also {
            val args = Bundle()
            args.putString(PHOTO_PATH, photoPath)
            args.putInt(POSITION,position)
            it.arguments = args
        }
    }

    /**
     * PolygonView reports the touch position; the magnifier shows the scaled bitmap copy that it
     * received during placement.
     */
    override fun onMagnify(x: Float, y: Float) {
        callbacks?.onMagnifyStart()
        requireView().findViewById<MagnifierImageView>(R.id.magnifierImageView).showAt(x,y)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Placing the points and detecting edges need the view; a new view starts them again in
        // onViewCreated.
        scope.coroutineContext.cancelChildren()
    }
}
