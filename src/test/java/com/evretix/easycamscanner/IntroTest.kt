/*
 * Walks the first-run path from the splash screen through the intro pager to the document list,
 * and checks the "what's new" dialog. The splash screen is built directly. The intent it starts is
 * captured with nextStarted and then launched, so each step runs as its own activity. Pages are
 * located by their title text, not by adapter position. The second test presses the dialog's
 * button and calls WhatsNew.show again to confirm that no second dialog appears.
 */
package com.evretix.easycamscanner

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import app.whatsnew.WhatsNew
import com.evretix.easycamscanner.main.view.DocListActivity
import com.evretix.easycamscanner.spalsh.SplashActivity
import com.google.android.material.button.MaterialButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    /**
     * The splash and document screens open the app's singleton database; closing it after each
     * test keeps it from leaking into the next.
     */
    @After
    fun closeDatabase() = forgetDatabase()

    /**
     * Builds a fresh splash screen and returns the intent it starts; the !! fails the test if it
     * starts nothing within the timeout.
     */
    private fun launchFromSplash(): Intent = nextStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())!!

    @Test
    fun lastSlideOffersGotItWhichOpensDocListAndLaterLaunchesSkipTheIntro() {
        // On a fresh install the splash screen leads to the intro, which is launched here as the
        // system would launch it.
        val intro = launch(launchFromSplash()).get()
        val pager = intro.findViewById<ViewPager2>(R.id.viewPager)
        val skip = intro.findViewById<MaterialButton>(R.id.skipButton)
        val gotIt = intro.findViewById<MaterialButton>(R.id.gotItButton)
        // ViewPager2 can keep pages next to the current one attached, so a title view can exist
        // without being visible. Filtering on isShown counts only the page that is actually on
        // screen.
        fun showsSlide(title: Int): Boolean {
            val found = ArrayList<View>()
            // FIND_VIEWS_WITH_TEXT matches text views whose text contains the given string,
            // ignoring case.
            pager.findViewsWithText(found, intro.getString(title), View.FIND_VIEWS_WITH_TEXT)
            return found.any { it.isShown }
        }
        assertTrue(idleUntil { showsSlide(R.string.intro_title_scan) })

        // Slide 2 sits on a light background, so the controls turn dark.
        pager.setCurrentItem(1, false)
        assertTrue(idleUntil { showsSlide(R.string.intro_title_crop) })
        // The skip button's text colour must be the dark app text colour while the light slide is
        // showing.
        assertEquals(ContextCompat.getColor(intro, R.color.myTextColor), skip.currentTextColor)

        // Index 5, the sixth page, is the last slide, whose title is the search slide.
        pager.setCurrentItem(5, false)
        assertTrue(idleUntil { showsSlide(R.string.intro_title_search) })
        // On the last slide Got it replaces Skip. Skip is INVISIBLE rather than GONE, so it still
        // keeps its place in the layout.
        assertEquals(View.VISIBLE, gotIt.visibility)
        assertEquals(View.INVISIBLE, skip.visibility)
        assertEquals(intro.getString(R.string.intro_got_it), gotIt.text.toString())
        assertEquals(Color.WHITE, gotIt.currentTextColor)

        // Pressing Got it must open the document list and finish the intro.
        gotIt.performClick()
        assertEquals(DocListActivity::class.java.name, nextStarted(intro)!!.component!!.className)
        assertTrue(intro.isFinishing)
        // A second pass through the splash screen goes straight to the document list, so pressing
        // Got it must have recorded that the intro was seen.
        assertEquals(DocListActivity::class.java.name, launchFromSplash().component!!.className)
    }

    @Test
    fun whatsNewShowsOnceUntilItsButtonIsPressed() {
        // Creating the splash screen alone is enough to show the dialog; nothing is clicked first.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(splash.getString(R.string.whats_new_title), dialog.findViewById<TextView>(R.id.whatsNewTitleTextView)!!.text.toString())

        dialog.findViewById<Button>(R.id.whatsNewButton)!!.performClick()
        assertFalse(dialog.isShowing)
        // Asking for the dialog again after its button was pressed must not show a new one. The
        // latest dialog stays the same object, and only one dialog has ever been shown.
        WhatsNew.Companion!!.show(splash)
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
