/*
 * Runs ML Kit text recognition on an image file and publishes progress as integer LiveData states.
 * detectText posts RESULT_PENDING and loads the image through a FileProvider content URI on the IO
 * dispatcher. It then passes the image to the recognizer, whose callbacks store the text and post
 * RESULT_OK or RESULT_ERROR. Observers should read text only after RESULT_OK.
 */
package app.ocr

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.evretix.easycamscanner.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OcrViewModel(app: Application): AndroidViewModel(app) {

    companion object {
        /**
         * RESULT_NONE is only the starting value; detectText never posts it.
         */
        const val RESULT_NONE = 0
        const val RESULT_PENDING = 1
        const val RESULT_OK = 2
        const val RESULT_ERROR = 3
    }

    private val application: Application = app
    private val textRecognizer = TextRecognition.getClient()
    private val state = MutableLiveData(RESULT_NONE)
    /**
     * Holds the last successful result; it is not reset on a new request or on error.
     */
    var text: String = ""

    val result: LiveData<Int>
        get() = state

    override fun onCleared() {
        // The recognizer's model and detector go with the screen that owned them.
        textRecognizer.close()
    }

    fun detectText(filePath: String) {
        // The value is set on the calling main thread before any work starts, so observers see the
        // pending state first.
        state.value = RESULT_PENDING
        viewModelScope.launch {
            // Only an IOException thrown while loading the image becomes RESULT_ERROR here;
            // recognition failures arrive through the failure listener.
            try {
                val inputImage = withContext(Dispatchers.IO) {
                    InputImage.fromFilePath(
                        application,
                        FileProvider.getUriForFile(
                            application,
                            application.getString(R.string.my_authority_provider),
                            File(filePath)
                        )
                    )
                }
                // Task listeners added without an executor run on the main thread, so setting
                // state.value there is allowed.
                textRecognizer.process(inputImage)
                    .addOnSuccessListener {
                        text = it.text
                        state.value = RESULT_OK
                    }.addOnFailureListener {
                        state.value = RESULT_ERROR
                    }
            } catch (e: IOException) {
                e.printStackTrace()
                state.value = RESULT_ERROR
            }
        }
    }
}
