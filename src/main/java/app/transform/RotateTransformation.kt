/*
 * A Glide bitmap transformation that rotates each loaded image by a fixed angle. It returns the
 * input unchanged when the angle is zero. The angle is written into the disk cache key, so each
 * rotation is cached separately.
 */
package app.transform

import android.graphics.Bitmap
import android.graphics.Matrix
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.charset.Charset
import java.security.MessageDigest

class RotateTransformation(
    private val rotationDegrees: Float,
    filePath: String
): BitmapTransformation() {

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        // A zero angle skips allocating a new bitmap.
        if (rotationDegrees == 0f) return toTransform
        val matrix = Matrix()
        matrix.postRotate(rotationDegrees)
        // The matrix rotation makes the new bitmap's bounds fit the rotated image, e.g. 400x300
        // rotated 90 degrees gives 300x400; filtering smooths the resampled pixels.
        return Bitmap.createBitmap(toTransform, 0, 0,
            toTransform.width, toTransform.height, matrix, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key text looks like "rotate90.0", so any change of angle gives a different cache
        // entry.
        messageDigest.update("rotate$rotationDegrees".toByteArray(Charset.forName(Charsets.UTF_8.name())))
    }
}
