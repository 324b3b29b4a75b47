/*
 * Shows one page of the app's introduction, chosen by a position passed through newInstance's
 * argument bundle. The same index picks a picture, a title and a text from three parallel arrays.
 * Positions 1 and 3 switch background and text to the light colour set, all others use the dark
 * one. The position survives recreation because it is kept in the fragment's arguments rather than
 * in a field.
 */
package com.evretix.easycamscanner.intro.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evretix.easycamscanner.R

/**
 * One intro slide: a picture, a title and a short text about one thing the app does. Slides 1 and
 * 3 sit on a light background with dark text, the others on a dark background with white text, to
 * match the colours IntroductoryScreenActivity gives its buttons and dots on each page.
 */
class IntroSlideFragment : Fragment() {

    companion object {
        private const val POSITION_KEY = "position_key"

        /**
         * The three arrays must keep the same length and order, since one index reads all of them
         * and the clamp uses only slideImages' size.
         */
        private val slideImages = intArrayOf(
            R.drawable.intro_slide_scan,
            R.drawable.intro_slide_crop,
            R.drawable.intro_slide_filters,
            R.drawable.intro_slide_pdf,
            R.drawable.intro_slide_ocr,
            R.drawable.intro_slide_search
        )

        private val slideTitles = intArrayOf(
            R.string.intro_title_scan,
            R.string.intro_title_crop,
            R.string.intro_title_filters,
            R.string.intro_title_pdf,
            R.string.intro_title_ocr,
            R.string.intro_title_search
        )

        private val slideTexts = intArrayOf(
            R.string.intro_text_scan,
            R.string.intro_text_crop,
            R.string.intro_text_filters,
            R.string.intro_text_pdf,
            R.string.intro_text_ocr,
            R.string.intro_text_search
        )

        /**
         * Fragments should be made here rather than with the constructor, so that the position is
         * in the arguments onViewCreated reads.
         */
        fun newInstance(position: Int): IntroSlideFragment {
            val fragment = IntroSlideFragment()
            val args = Bundle()
            args.putInt(POSITION_KEY, position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_intro_slide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Positions outside 0..5 are clamped, so a stray position still shows a slide.
        val position = (arguments?.getInt(POSITION_KEY) ?: 0).coerceIn(0, slideImages.size - 1)
        // Positions count from zero, so these are the crop and PDF slides.
        val isLight = position == 1 || position == 3

        view.findViewById<LinearLayout>(R.id.slideRootView).setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                if (isLight) R.color.introLightBackground else R.color.introDarkBackground
            )
        )
        // One colour serves title and text, picked by the same isLight as the background so the
        // text keeps its contrast.
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (isLight) R.color.myTextColor else android.R.color.white
        )

        view.findViewById<ImageView>(R.id.slideImageView).setImageResource(slideImages[position])
        val titleTextView = view.findViewById<TextView>(R.id.slideTitleTextView)
        titleTextView.setText(slideTitles[position])
        titleTextView.setTextColor(textColor)
        val textView = view.findViewById<TextView>(R.id.slideTextView)
        textView.setText(slideTexts[position])
        textView.setTextColor(textColor)
    }
}
