/*
 * Prepares a document photo for cropping and flattening. Images are decoded with a sample size
 * from computeSampleSize and turned upright by their EXIF rotation, and getScaledSize reports the
 * dimensions that decoding yields. getEdgePoints finds four corners on a downscaled copy through
 * the native helper, falls back to the full frame, and keys the corners 0 to 3. getScannedBitmap2
 * then scales those keyed points into the original bitmap's pixels and passes them to the native
 * getScannedBitmap.
 */
package app.crop.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import co.invoid.scannerapp.nativecode.ImageNative
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CropImageViewModel(app: Application) : AndroidViewModel(app) {

    private val nativeImage = ImageNative()
    /**
     * Two-pass decode: the first pass reads only the bounds so the sample size can be chosen
     * before any pixels are allocated, and the second decodes at that reduced size.
     */
    fun loadBitmap(filePath: String): Bitmap {
        val exif = ExifInterface(filePath)
        val rotation = exif.rotationDegrees
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, bounds)
        bounds.inSampleSize = computeSampleSize(bounds)
        bounds.inJustDecodeBounds = false
        val image = BitmapFactory.decodeFile(filePath, bounds)
        return rotateBitmap(rotation, image)
    }

    fun getScaledSize(filePath: String): Pair<Int, Int> {
        val exif = ExifInterface(filePath)
        val rotation = exif.rotationDegrees
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, bounds)
        bounds.inSampleSize = computeSampleSize(bounds)
        // A quarter-turn swaps the axes. From API O, a 6000x4000 file at 90 degrees samples by 2
        // and reports 2000 to 3000, matching the upright bitmap that loadBitmap returns.
        val isSwap = rotation == 90 || rotation == 270
        return if (isSwap) bounds.outHeight / bounds.inSampleSize to bounds.outWidth / bounds.inSampleSize
        else bounds.outWidth / bounds.inSampleSize to bounds.outHeight / bounds.inSampleSize
    }

    /**
     * Picks a power-of-two divider. The loop divides the running size by the new divider, so the
     * size shrinks by 2, then by 4 more, and the loop stops once either side falls under the
     * limit. Before API O, 4000x3200 becomes 2000x1600 and returns 2, while 3200x2000 enters the
     * branch, skips the loop and returns 1.
     */
    private fun computeSampleSize(options: BitmapFactory.Options): Int {
        val max = 3000
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> {
                if ((options.outWidth >= max || options.outHeight >= max)) {
                    var divider = 1
                    var width = options.outWidth
                    var height = options.outHeight
                    while (width >= max && height >= max) {
                        divider *= 2
                        width /= divider
                        height /= divider
                    }
                    return divider
                }
            }

            else -> {
                // From API O this branch opens only when a side reaches 5000 pixels, but the loop
                // still stops at the 3000 limit.
                if ((options.outWidth >= 5000 || options.outHeight >= 5000)) {
                    var divider = 1
                    var width = options.outWidth
                    var height = options.outHeight
                    while (width > max && height > max) {
                        divider *= 2
                        width /= divider
                        height /= divider
                    }
                    return divider
                }
            }
        }
        return 1
    }

    private fun rotateBitmap(degrees: Int, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false
        )
    }

    fun loadBitmapWithRotation(filePath: String, rotation: Float): Bitmap {
        val exif = ExifInterface(filePath)
        val exifRotation = exif.rotationDegrees
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, bounds)
        bounds.inSampleSize = computeSampleSize(bounds)
        bounds.inJustDecodeBounds = false
        val image = BitmapFactory.decodeFile(filePath, bounds)
        return rotateBitmap(exifRotation, image, rotation)
    }

    /**
     * The EXIF rotation is applied first and the extra rotation after it, so 90 and 90 give a
     * 180-degree result.
     */
    private fun rotateBitmap(degrees: Int, bitmap: Bitmap, sensorRotation: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        matrix.postRotate(sensorRotation)
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false
        )
    }

    /**
     * Either list is keyed by corner afterwards, and an incomplete keying falls back to the
     * full-frame corners.
     */
    suspend fun getEdgePoints(tempBitmap: Bitmap, width: Int, height: Int): Map<Int, PointF> {
        val pointFS = getContourEdgePoints(tempBitmap, width, height)
            ?: getDefaultPointList(width, height)
        return orderedValidEdgePoints(width, height, pointFS)
    }

    private fun getDefaultPointList(width: Int, height: Int): List<PointF> {
        val points = ArrayList<PointF>()
        points.add(PointF(0f, 0f))
        points.add(PointF(width.toFloat(), 0f))
        points.add(PointF(0f, height.toFloat()))
        points.add(PointF(width.toFloat(), height.toFloat()))
        return points
    }

    private fun orderedValidEdgePoints(width: Int, height: Int, pointFS: List<PointF>): Map<Int, PointF> {
        val points = getOutlinePoints(pointFS)
        return if (!isValidFrame(points)) getDefaultEdgePoints(width, height) else points
    }

    /**
     * A frame is valid only when all four corner keys exist; an extra -1 entry does not matter.
     */
    private fun isValidFrame(pointFMap: Map<Int, PointF>): Boolean {
        return (0..3).all { pointFMap.containsKey(it) }
    }

    suspend fun getScannedBitmap2(original: Bitmap, revisedWidth: Float, revisedHeight: Float, points: Map<Int, PointF>, rotation: Float): Bitmap? = withContext(Dispatchers.Default){
        return@withContext if (!isValidFrame(points)) {
            null
        } else {
            // Each point is multiplied by revisedWidth or revisedHeight to move it into the pixel
            // space of original. The check above ensures keys 0 to 3 are present before these
            // lookups.
            nativeImage.getScannedBitmap(
                original,
                points[0]!!.x * revisedWidth,
                points[0]!!.y * revisedHeight,
                points[1]!!.x * revisedWidth,
                points[1]!!.y * revisedHeight,
                points[2]!!.x * revisedWidth,
                points[2]!!.y * revisedHeight,
                points[3]!!.x * revisedWidth,
                points[3]!!.y * revisedHeight,
            )

        }
    }


    // Detection runs on a downscaled copy; the found corners are scaled back to the given size
    internal suspend fun getContourEdgePoints(tempBitmap: Bitmap, width: Int, height: Int): List<PointF>? = withContext(Dispatchers.Default){
        // Widths above 500 are halved and the height is kept in proportion: 1000x1500 becomes
        // 500x750, which gives ratioX and ratioY of 2 for mapping the native results back.
        var scaledWidth = width.toFloat()
        var scaledHeight = height.toFloat()
        if (scaledWidth > 500) {
            scaledWidth /= 2f
            scaledHeight = height.toFloat() / width * scaledWidth
        }
        val ratioX = width / scaledWidth
        val ratioY = height / scaledHeight
        val scaledBitmap = Bitmap.createScaledBitmap(tempBitmap, scaledWidth.toInt(), scaledHeight.toInt(), true)
        val edgePoints = nativeImage.getPoints(scaledBitmap)
        return@withContext if (edgePoints != null) {
            // The native result holds the four x values in slots 0 to 3 and the matching y values
            // in slots 4 to 7.
            arrayListOf(
                PointF(edgePoints[0] * ratioX, edgePoints[4] * ratioY),
                PointF(edgePoints[1] * ratioX, edgePoints[5] * ratioY),
                PointF(edgePoints[2] * ratioX, edgePoints[6] * ratioY),
                PointF(edgePoints[3] * ratioX, edgePoints[7] * ratioY)
            )
        } else {
            null
        }
    }

    fun getDefaultEdgePoints(width: Int, height: Int): Map<Int, PointF> {
        val points = HashMap<Int, PointF>()
        points[0] = PointF(0f, 0f)
        points[1] = PointF(width.toFloat(), 0f)
        points[2] = PointF(0f, height.toFloat())
        points[3] = PointF(width.toFloat(), height.toFloat())
        return points
    }

    // Keys each point by its corner relative to the centroid: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right
    private fun getOutlinePoints(tempDocPoints: List<PointF>): Map<Int, PointF> {
        // The centroid is the mean of all the points, built by adding each point divided by the
        // count.
        val midPoint = PointF()
        val size = tempDocPoints.size
        tempDocPoints.forEach { point ->
            midPoint.x += point.x / size
            midPoint.y += point.y / size
        }

        val outlinePoints = HashMap<Int, PointF>()
        tempDocPoints.forEach { point ->
            val index = when {
                point.x < midPoint.x && point.y < midPoint.y -> 0
                point.x > midPoint.x && point.y < midPoint.y -> 1
                point.x < midPoint.x && point.y > midPoint.y -> 2
                point.x > midPoint.x && point.y > midPoint.y -> 3
                else -> -1
            }
            // A point lying on a centroid line gets key -1, and two points in one quadrant
            // overwrite each other, which leaves a key missing for isValidFrame to reject. For
            // (0,0), (100,0), (0,50) and (100,50) the centroid is (50,25), and the points get keys
            // 0, 1, 2 and 3.
            outlinePoints[index] = point
        }
        return outlinePoints
    }
}
