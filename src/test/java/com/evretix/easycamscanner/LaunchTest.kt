/*
 * Checks where the splash screen sends the user on the first launch and on later ones. On a fresh
 * install it starts the intro. Once IntroPreferences has recorded the intro as shown, it starts
 * the document list, which shows its non-empty "no documents" text because the database is empty.
 */
package com.evretix.easycamscanner

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.evretix.easycamscanner.intro.IntroPreferences
import com.evretix.easycamscanner.intro.IntroductoryScreenActivity
import com.evretix.easycamscanner.main.view.DocListActivity
import com.evretix.easycamscanner.spalsh.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Returns null if the splash screen starts nothing within the timeout.
     */
    private fun launchFromSplash(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return nextStarted(splash)
    }

    @Test
    fun firstLaunchShowsIntroThenLaterLaunchesShowEmptyDocumentList() {
        assertEquals(IntroductoryScreenActivity::class.java.name, launchFromSplash()!!.component!!.className)

        // Records the intro as seen, as finishing the intro would.
        IntroPreferences.Companion!!.markIntroShown(RuntimeEnvironment.getApplication())
        val next = launchFromSplash()!!
        assertEquals(DocListActivity::class.java.name, next.component!!.className)
        val list = launch(next).get()
        val empty = list.findViewById<TextView>(R.id.noDocTextView)
        // The list loads in the background, so the test waits for the empty-state text to become
        // visible.
        assertTrue(idleUntil { empty.visibility == View.VISIBLE })
        assertTrue(empty.text.isNotEmpty())
    }
}
