/*
 * Decodes the image file at the given path into a full-size bitmap.
 */
package com.evretix.easycamscanner.filter.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal class LoadOriginalBitmapTask(private val path: String) {
    fun run(): Bitmap {
        return BitmapFactory.decodeFile(path)
    }
}
