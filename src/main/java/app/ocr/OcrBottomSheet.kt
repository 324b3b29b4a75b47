/*
 * A full-height bottom sheet that shows text recognized from an image file and offers copy and
 * share actions. newInstance takes the file path and optionally text that was already detected. If
 * text was given, it is shown directly; otherwise the sheet asks OcrViewModel to recognize it and
 * updates its views as the view model's result state changes. A host context that implements
 * OcrResultListener is told what was found. The action buttons stay scaled to zero until non-empty
 * text is on screen.
 */
package app.ocr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.ViewIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.evretix.easycamscanner.R

class OcrBottomSheet: BottomSheetDialogFragment() {

    /**
     * Assigned in onViewCreated, so nothing may use it before the view exists.
     */
    private lateinit var viewModel: OcrViewModel
    /**
     * Defaults to an empty string when the arguments carry no path; it must be assigned before
     * updateContent can fall back to detection.
     */
    private lateinit var filePath: String
    /**
     * Null means recognition has not run and must start; an empty string means it ran and found
     * nothing. It also feeds the copy and share buttons.
     */
    private var detectedText: String? = null
    private var listener: OcrResultListener? = null

    companion object {

        /**
         * Passing null for detectedText makes the sheet run recognition once its view is created.
         */
        fun newInstance(filePath: String, detectedText: String?): OcrBottomSheet {
            return OcrBottomSheet().apply {
                arguments = Bundle().apply {
                    putString("file_path", filePath)
                    putString("detected_text", detectedText)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            filePath = it.getString("file_path", "")
            detectedText = it.getString("detected_text", null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ocr_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Using the fragment as store owner ties the view model, and so its recognizer, to this
        // sheet.
        viewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(requireActivity().application)
        ).get(OcrViewModel::class.java)
        // The initial RESULT_NONE matches no branch, so the views change only after detectText
        // posts RESULT_PENDING.
        viewModel.result.observe(this) {
            when (it) {
                OcrViewModel.RESULT_PENDING -> {
                    hideActionButtons()
                    view.findViewById<ProgressBar>(ViewIds.progressBar)!!.visibility = View.VISIBLE
                }
                OcrViewModel.RESULT_OK -> {
                    hideActionButtons()
                    view.findViewById<ProgressBar>(ViewIds.progressBar)!!.visibility = View.GONE
                    // Trimming makes whitespace-only output count as nothing found, e.g. " \n"
                    // becomes "", so the sheet shows no_text_detected and the listener gets "".
                    val detectedText = viewModel.text.trim()
                    if (detectedText != "") {
                        this.detectedText = detectedText
                        view.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                        view.findViewById<TextView>(ViewIds.ocrContentTextView)?.text = detectedText
                        showActionButtons()
                        listener?.onTextDetected(detectedText)
                    } else {
                        view.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                        view.findViewById<TextView>(ViewIds.ocrContentTextView)?.text =
                            getString(R.string.no_text_detected)
                        listener?.onTextDetected("")
                    }
                }
                // On error the listener is not called and the action buttons stay hidden.
                OcrViewModel.RESULT_ERROR -> {
                    hideActionButtons()
                    view.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
                    view.findViewById<TextView>(ViewIds.ocrContentTextView)?.text =
                        getString(R.string.error_detecting_text)
                }
            }
        }
        // This button is the only way out, because onStart makes the dialog non-cancelable.
        view.findViewById<ImageButton>(ViewIds.closeImageButton)!!.setOnClickListener {
            dismiss()
        }
        view.findViewById<ImageButton>(ViewIds.copyButton)!!.setOnClickListener {
            // An empty string stands in while nothing has been detected.
            copyToClipboard(detectedText ?: "")
        }
        view.findViewById<ImageButton>(ViewIds.shareButton)!!.setOnClickListener {
            shareText(detectedText ?: "")
        }
        // The buttons are collapsed before updateContent so they appear only once there is text to
        // act on.
        hideActionButtons()
        updateContent()
    }

    override fun onStart() {
        super.onStart()
        // setCancelable(false) stops back presses and outside taps from closing the sheet; giving
        // the Material sheet container MATCH_PARENT height makes it fill the screen.
        dialog?.apply {
            setCancelable(false)
            val bottomSheet = findViewById<View>(R.id.design_bottom_sheet)!!
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * The listener is dropped so the sheet keeps no reference to the host after detaching.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosts that don't implement the interface simply get no callbacks.
        if (context is OcrResultListener) {
            listener = context
        }
    }

    /**
     * let returns Unit, never null, so the Elvis branch runs only when detectedText is null; an
     * empty string shows no_text_detected without running recognition again.
     */
    private fun updateContent() {
        detectedText?.let {
            requireView().findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
            if (it != "") {
                requireView().findViewById<TextView>(ViewIds.ocrContentTextView)!!.text = it
                showActionButtons()
            } else {
                requireView().findViewById<TextView>(ViewIds.ocrContentTextView)!!.text =
                    getString(R.string.no_text_detected)
            }
        } ?: viewModel.detectText(filePath)
    }

    /**
     * Scale zero hides the buttons and labels while keeping their layout space, so
     * showActionButtons can grow them back in place.
     */
    private fun hideActionButtons() {
        view?.findViewById<ImageButton>(ViewIds.shareButton)?.scaleX = 0f
        view?.findViewById<ImageButton>(ViewIds.shareButton)?.scaleY = 0f
        view?.findViewById<TextView>(ViewIds.shareTextView)?.scaleX = 0f
        view?.findViewById<TextView>(ViewIds.shareTextView)?.scaleY = 0f
        view?.findViewById<ImageButton>(ViewIds.copyButton)?.scaleX = 0f
        view?.findViewById<ImageButton>(ViewIds.copyButton)?.scaleY = 0f
        view?.findViewById<TextView>(ViewIds.copyTextView)?.scaleX = 0f
        view?.findViewById<TextView>(ViewIds.copyTextView)?.scaleY = 0f
    }

    private fun showActionButtons() {
        view?.findViewById<ImageButton>(ViewIds.shareButton)
            ?.animate()
            ?.scaleX(1f)
            ?.scaleY(1f)
            ?.start()
        view?.findViewById<TextView>(ViewIds.shareTextView)
            ?.animate()
            ?.scaleX(1f)
            ?.scaleY(1f)
            ?.start()
        view?.findViewById<ImageButton>(ViewIds.copyButton)
            ?.animate()
            ?.scaleX(1f)
            ?.scaleY(1f)
            ?.start()
        view?.findViewById<TextView>(ViewIds.copyTextView)
            ?.animate()
            ?.scaleX(1f)
            ?.scaleY(1f)
            ?.start()
    }

    private fun copyToClipboard(text: String) {
        // The system clipboard receives a plain-text clip labelled "Detected Text".
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Creates a new text clip to put on the clipboard
        val clip: ClipData = ClipData.newPlainText("Detected Text", text)
        // Set the clipboard's primary clip.
        clipboard.setPrimaryClip(clip)
        Toast.makeText(activity, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }

    private fun shareText(text: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        // A chooser with no title asks the user for the receiving app each time.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    /**
     * Receives the trimmed recognized text, or "" when nothing was found; it is not called on a
     * recognition error.
     */
    interface OcrResultListener {
        fun onTextDetected(text: String)
    }
}
