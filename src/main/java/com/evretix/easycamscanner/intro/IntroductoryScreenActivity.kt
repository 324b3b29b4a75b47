/*
 * Runs a paged introduction in a ViewPager2 and ends it by recording that the intro was shown and
 * opening DocListActivity. Each page selection recolors the skip button, the got-it button and the
 * dots indicator, and switches which of the two buttons is visible. On API 28 and newer, the
 * content is laid out behind the navigation bar. Inset listeners then raise the bottom controls by
 * rewriting their bottom margins. setContentView must run before any synthetic view property is
 * read, because those properties look the views up in the inflated layout.
 */
package com.evretix.easycamscanner.intro

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import com.evretix.easycamscanner.R
import com.evretix.easycamscanner.intro.adapter.IntroPagerAdapter
import com.evretix.easycamscanner.main.view.DocListActivity
import kotlinx.android.synthetic.main.activity_introductory_screen.*

class IntroductoryScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introductory_screen)

        // ── Navigation bar handling ──────────────────────────────────────────

        when {
            // The when has no else branch, so below API 28 the window keeps its defaults and no
            // inset listeners are installed. setDecorFitsSystemWindows(false) lets content draw
            // under the system bars, so this branch needs setupInsetListeners to keep the controls
            // clear of the navigation bar.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // API 30+ — transparent navigation bar with light navigation bar appearance
                window.navigationBarColor =
                    ContextCompat.getColor(this, android.R.color.transparent)
                window.insetsController?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                )
                window.setDecorFitsSystemWindows(false)
                setupInsetListeners()
            }
            // This branch reaches only API 28 and 29, because API 30 and newer is matched first.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                // API 28-29 — lay the content out behind the navigation bar
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // API 29 — transparent
                    window.navigationBarColor =
                        ContextCompat.getColor(this, android.R.color.transparent)
                } else {
                    // API 28 (P) — translucent fallback
                    window.navigationBarColor =
                        ContextCompat.getColor(this, R.color.translucentNavigationBarColor)
                }
                // LAYOUT_HIDE_NAVIGATION lays the root out as if the navigation bar were absent.
                // LAYOUT_STABLE keeps the reported insets steady, so the margin listeners receive
                // consistent bottom values.
                findViewById<ConstraintLayout>(R.id.rootView).systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                setupInsetListeners()
            }
        }

        // ── ViewPager2 setup ──────────────────────────────────────────────────

        val adapter = IntroPagerAdapter(this)
        // Keeps up to two pages on each side of the current one created and laid out, so
        // neighbouring pages are ready before a swipe reaches them.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter

        // Every selection sets the colour of all five properties and both visibilities. The
        // controls therefore match the current page whichever direction the user swipes or jumps.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Only positions 1 and 3 use myTextColor. Every other position, including 0, 2, 4
                // and 5, falls to the white branch.
                if (position == 1 || position == 3) {
                    skipButton.setTextColor(
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            R.color.myTextColor
                        )
                    )
                    gotItButton.setTextColor(
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            R.color.myTextColor
                        )
                    )
                    gotItButton.iconTint = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            R.color.myTextColor
                        )
                    )

                    // DotsIndicator
                    dotsIndicator.dotsColor = (
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            R.color.myTextColor
                        )
                    )
                    dotsIndicator.selectedDotColor = (
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            R.color.myTextColor
                        )
                    )
                } else {
                    // White text for all other fragments
                    skipButton.setTextColor(
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            android.R.color.white
                        )
                    )
                    gotItButton.setTextColor(
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            android.R.color.white
                        )
                    )
                    gotItButton.iconTint = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            android.R.color.white
                        )
                    )

                    // DotsIndicator
                    dotsIndicator.dotsColor = (
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            android.R.color.white
                        )
                    )
                    dotsIndicator.selectedDotColor = (
                        ContextCompat.getColor(
                            this@IntroductoryScreenActivity,
                            android.R.color.white
                        )
                    )
                }
                // Only position 5 shows got-it in place of skip. INVISIBLE rather than GONE keeps
                // each button's space in the ConstraintLayout, so the constraints of the other
                // controls do not shift.
                if (position == 5) {
                    gotItButton.visibility = View.VISIBLE
                    skipButton.visibility = View.INVISIBLE
                } else {
                    gotItButton.visibility = View.INVISIBLE
                    skipButton.visibility = View.VISIBLE
                }
            }
        })

        // ── Button listeners & Dots ───────────────────────────────────────────

        gotItButton.setOnClickListener {
            // The application context is used for the preference write, so it does not depend on
            // this activity, which finishes two lines later.
            IntroPreferences.Companion!!.markIntroShown(applicationContext)
            startActivity(Intent(this, DocListActivity::class.java))
            // Removes the intro from the back stack, so Back from the document list does not
            // return here.
            finish()
        }

        skipButton.setOnClickListener {
            // Skip reuses the got-it handler, so both exits record the same flag and navigate the
            // same way.
            gotItButton.performClick()
        }

        // Binds the dots after the adapter is set, so the indicator can read the page count from
        // the pager.
        dotsIndicator.setViewPager2(viewPager)
    }

    // ── Inset listeners — only runs on API 28+ ─────────────────────────────────

    private fun setupInsetListeners() {
        // Each view gets its own listener, but all three listeners take only the bottom inset and
        // keep the other margins.
        ViewCompat.setOnApplyWindowInsetsListener(
            skipButton,
            SkipButtonInsetsListener
        )
        ViewCompat.setOnApplyWindowInsetsListener(
            gotItButton,
            GotItButtonInsetsListener
        )
        ViewCompat.setOnApplyWindowInsetsListener(
            dotsIndicator,
            DotsIndicatorInsetsListener
        )
    }

    // ── Inset listener objects ────────────────────────────────────────────────

    private object SkipButtonInsetsListener : OnApplyWindowInsetsListener {
        /**
         * The object holds no state, so one singleton instance can serve the view.
         */
        override fun onApplyWindowInsets(
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            // The hard cast throws ClassCastException unless the view's parent is a
            // ConstraintLayout. The following as? casts on the same params always succeed after
            // it, because ConstraintLayout.LayoutParams extends MarginLayoutParams.
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            // Left, top and right margins are kept, and the bottom margin becomes exactly the
            // bottom system window inset. For example, a 126 px navigation bar gives a 126 px
            // margin, and any bottom margin from the layout XML is discarded.
            params.setMargins(
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                insets.systemWindowInsetBottom
            )
            // The insets are returned unconsumed, so other listeners in the dispatch still see
            // them.
            return insets
        }
    }

    // Same rule as the skip button, so both buttons sit at the same height above the navigation
    // bar.
    private object GotItButtonInsetsListener : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                insets.systemWindowInsetBottom
            )
            return insets
        }
    }

    private object DotsIndicatorInsetsListener : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            // Like the button listeners, this cast fails if the indicator is not a direct child of
            // a ConstraintLayout.
            val params = v.layoutParams as ConstraintLayout.LayoutParams
            // The dots take only a third of the bottom inset, computed with integer division. For
            // example, 126 px gives 42 and 128 px gives 42.
            params.setMargins(
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
                (v.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                insets.systemWindowInsetBottom / 3
            )
            // Returning the insets unchanged leaves them available to any other consumer.
            return insets
        }
    }
}
