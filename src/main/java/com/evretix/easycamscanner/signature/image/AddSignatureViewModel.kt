/*
 * Loads image files as bitmaps turned upright by their EXIF rotation, either downsampled for
 * display or at full size, and draws a signature into the full-size image. saveSignedImage maps a
 * rectangle given in view coordinates onto image pixels, scales the signature bitmap to fit it,
 * rotates it and rewrites the image file as JPEG at quality 80. Decoding and file writing run on
 * the IO dispatcher.
 */
package com.evretix.easycamscanner.signature.image

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import co.invoid.scannerapp.nativecode.ImageNative
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddSignatureViewModel(application: Application) : AndroidViewModel(application) {

    private val imageNative = ImageNative()

    suspend fun getResizedBitmap(imagePath: String): Bitmap {
        return withContext(Dispatchers.IO) {
            val orientation = ExifInterface(imagePath).rotationDegrees
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)
            // The first decode only fills outWidth and outHeight, which the sample size is
            // computed from.
            options.inSampleSize = calculateInSampleSize(options, 500, 500)
            options.inJustDecodeBounds = false
            val bitmap = BitmapFactory.decodeFile(imagePath, options)
            rotateToOrientation(orientation, bitmap)
        }
    }

    suspend fun getBitmap(imagePath: String, isMutable: Boolean = false): Bitmap {
        return withContext(Dispatchers.IO) {
            val orientation = ExifInterface(imagePath).rotationDegrees
            val options = BitmapFactory.Options()
            options.inMutable = isMutable
            val bitmap = BitmapFactory.decodeFile(imagePath, options)
            rotateToOrientation(orientation, bitmap)
        }
    }

    private fun rotateToOrientation(orientation: Int, bitmap: Bitmap):Bitmap {
        val matrix = Matrix()
        matrix.postRotate(orientation.toFloat())
        // A 90 or 270 degree rotation swaps width and height in the returned bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }


    suspend fun saveSignedImage(
        imagePath: String, signPath: String, width: Int, height: Int, pts: FloatArray,
        offsetX: Float, offsetY: Float, rotation: Float,
    ) {
        // pts holds two corners, x1 and y1 at indexes 0 and 1, x2 and y2 at 2 and 3; subtracting
        // the offset moves them into the frame of the displayed image.
        val x1 = pts[0] - offsetX
        val x2 = pts[2] - offsetX
        val y1 = pts[1] - offsetY
        val y2 = pts[3] - offsetY
        val bitmap = getBitmap(imagePath, true)
        val inputBitmap = getBitmap(signPath)
        // A 2000 pixel wide image shown 500 wide gives scaleX 4, so x 100 maps to 400.
        val scaleX = bitmap.width.toFloat() / width
        val scaleY = bitmap.height.toFloat() / height
        val xx1 = x1 * scaleX
        val xx2 = x2 * scaleX
        val yy1 = y1 * scaleY
        val yy2 = y2 * scaleY
        val outBitmap = Bitmap.createScaledBitmap(inputBitmap, (xx2 - xx1).toInt(), (yy2 - yy1).toInt(), true)
        val matrix = Matrix()
        // Translating first, then rotating about the centre of the target rectangle, spins the
        // signature in place.
        matrix.postTranslate(xx1, yy1)
        matrix.postRotate(rotation, (xx1 + xx2) / 2, (yy1 + yy2) / 2)
        withContext(Dispatchers.IO) {
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(outBitmap, matrix, null)
            outBitmap.recycle()
            val fos = FileOutputStream(File(imagePath))
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            fos.close()
            bitmap.recycle()
        }
    }

    suspend fun getProcessedSignature(src: String): Bitmap {
        return withContext(Dispatchers.IO) {
            val inputBitmap = BitmapFactory.decodeFile(src)
            // Falls back to the unprocessed decode when the native call returns null.
            imageNative.getSignatureBitmap(inputBitmap) ?: inputBitmap
        }
    }

    /**
     * For 2000x1500 with 500x500 required: the halves are 1000 and 750, giving sample size 2 (a
     * 1000x750 decode), since 750/2 is below 500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
