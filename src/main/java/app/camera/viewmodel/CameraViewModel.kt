/*
 * Crops a captured photo file in place to the frame the user marked on the preview. The file is
 * decoded and turned upright by its EXIF rotation, the preview-space rectangle is scaled to bitmap
 * pixels, and the cropped JPEG then overwrites the same path.
 */
package app.camera.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileOutputStream

class CameraViewModel : ViewModel() {

    private fun rotate(degrees: Int, bitmap: Bitmap): Bitmap {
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

    suspend fun getCroppedBitmap(
        filePath: String,
        rectLeft: Float,
        rectTop: Float,
        width: Float,
        height: Float,
        previewWidth: Int,
        previewHeight: Int
    ) {
        withContext(Dispatchers.IO) {

            val exif = ExifInterface(filePath)
            val rotation = exif.rotationDegrees
            val image = BitmapFactory.decodeFile(filePath)
            val bitmap = rotate(rotation, image)

            // Preview-to-bitmap factors: a 3000-pixel-wide upright image under a 1000-wide preview
            // gives scaleW 3, so rectLeft 100 maps to pixel 300. The scaled rectangle must lie
            // inside the bitmap, or createBitmap throws.
            val scaleW = bitmap.width / previewWidth.toFloat()
            val scaleH = bitmap.height / previewHeight.toFloat()

            FileOutputStream(filePath).use { outputStream ->
                val croppedBitmap = Bitmap.createBitmap(bitmap, (rectLeft * scaleW).toInt(), (rectTop * scaleH).toInt(), (width * scaleW).toInt(), (height * scaleH).toInt())

                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream)
            }
        }
    }
}
