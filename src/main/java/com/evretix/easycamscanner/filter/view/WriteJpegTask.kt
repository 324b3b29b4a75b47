/*
 * Saves one page bitmap as a JPEG at quality 70, named from the current time and the page index
 * (for example <millis>_2.jpg), appends its path to the shared list and then recycles the bitmap.
 */
package com.evretix.easycamscanner.filter.view

import android.graphics.Bitmap
import java.io.FileOutputStream

internal class WriteJpegTask(
    private val activity: BatchFilterActivity,
    private val index: Int,
    private val bitmap: Bitmap,
    private val filePathList: ArrayList<String>
) {
    fun run() {
        val file = activity.fileUtils.getFinalFile(
            System.currentTimeMillis().toString() + "_" + index,
            ".jpg"
        )
        FileOutputStream(file).use { fOut ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut)
            // The path is added only after compress has run without throwing.
            filePathList.add(file.absolutePath)
            fOut.flush()
        }
        bitmap.recycle()
    }
}
