/*
 * Carries out the save started by the activity's Save button. Each page is decoded at full size,
 * passed through its chosen filter and written as a JPEG, and then FinalizeSaveTask records the
 * batch. File and filter work run off the main thread, while dialogs, toasts and navigation happen
 * on the caller's main-thread coroutine. On success, the preview screen opens with the document's
 * final name.
 */
package com.evretix.easycamscanner.filter.view

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import app.ViewIds
import analytics.AnalyticsTracker
import app.filter.adapter.FilterPagerAdapter
import app.nudge.NudgeHelper
import app.rate.RateUsManager
import com.evretix.easycamscanner.preview.view.PreviewDocumentActivity
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveFilteredImagesTask(
    private val activity: BatchFilterActivity,
    private val pagerAdapter: FilterPagerAdapter,
    private val filePathList: ArrayList<String>,
    private val docNumber: String,
    private val docName: Ref.ObjectRef<String>,
    private val error: Ref.BooleanRef
) {
    suspend fun run() {
        // Hide nudge
        NudgeHelper.hideNudge(
            "nude_filter",
            WeakReference<View>(activity.findViewById<LinearLayout>(ViewIds.nudgeLinearLayout))
        )
        val timeStamp = System.currentTimeMillis()
        activity.progressDialog.show()
        // Declared outside the try so the out-of-memory log can report the page that failed, for
        // example index 3 of 8.
        var i = 0
        val total = pagerAdapter.itemCount
        try {
            // Pages are handled one at a time and in order, so filePathList ends up in page order.
            // Filter codes match the activity: 1 magic, 2 black-and-white, 3 gray. Any other code,
            // or a null filter result, saves the unfiltered bitmap.
            while (i < total) {
                val originalBitmap = withContext(Dispatchers.IO) {
                    LoadOriginalBitmapTask(activity.croppedFilePathList[i]).run()
                }
                val processedBitmap = when (activity.viewModel.filterSelectionMap[i]) {
                    1 -> activity.getMagicColorBmp(originalBitmap)
                    2 -> activity.getBWBmp(originalBitmap)
                    3 -> activity.getGrayBmp(originalBitmap)
                    else -> null
                } ?: originalBitmap
                withContext(Dispatchers.IO) {
                    // WriteJpegTask recycles the bitmap, so it must not be used after this call.
                    WriteJpegTask(activity, i, processedBitmap, filePathList).run()
                }
                i++
            }
        } catch (e: OutOfMemoryError) {
            // On out-of-memory the save stops before FinalizeSaveTask, so no database rows are
            // written for the batch.
            this.error.element = true
            e.printStackTrace()
            activity.progressDialog.dismiss()
            Toast.makeText(activity, "Error, Try Again!", Toast.LENGTH_SHORT).show()
            AnalyticsTracker.Companion!!.logMessage(
                activity.applicationContext,
                "OOM error while saving filtered images. Image list length: ${activity.croppedFilePathList.size}, current image index: $i"
            )
            AnalyticsTracker.Companion!!.logException(activity.applicationContext, e)
            return
        }
        if (error.element) {
            activity.progressDialog.dismiss()
            Toast.makeText(activity, "Error, Try Again!", Toast.LENGTH_SHORT).show()
            return
        }
        // Database writes and file moves run on IO, and the name box is updated there before it is
        // read below.
        withContext(Dispatchers.IO) {
            FinalizeSaveTask(activity, docNumber, docName, filePathList, timeStamp).run()
        }
        RateUsManager.instance.incrementSuccessfulTaskCount(activity)
        activity.progressDialog.dismiss()
        val intent =
            Intent(activity, PreviewDocumentActivity::class.java)
        // Clears the task, so pressing back in the preview does not return to this screen or to
        // the camera.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("doc_name_key", docName.element)
        intent.putExtra("doc_number_key", docNumber)
        intent.putExtra("coming_from_filter", true)
        activity.startActivity(intent)
        activity.finish()
    }
}
