/*
 * Checks the about screen under Robolectric by writing a small JSON store to a temp file and
 * naming it in the firebase.database.file system property. Each case then builds AboutAppActivity
 * and waits for the version chip or the spinner to settle. The property has to be set before the
 * activity is built, because the screen starts reading as soon as setup() runs. It is cleared
 * after each test so that no later test reads a file the rule has already deleted.
 */
package com.evretix.easycamscanner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import com.evretix.easycamscanner.aboutapp.AboutAppActivity
import com.google.android.material.chip.Chip
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    /**
     * TemporaryFolder gives each test its own files and deletes them afterwards, so one test's
     * store never reaches another.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun forgetStore() {
        // The property is process-wide, and the file it names is gone once the folder rule ends.
        System.clearProperty("firebase.database.file")
    }

    /** Opens the screen over a fresh Firebase stand-in store holding [json]. */
    private fun openWithStore(json: String): Activity {
        val store = folder.newFile()
        store.writeText(json)
        System.setProperty("firebase.database.file", store.path)
        // setup() drives create, start and resume, so whatever loading the screen starts is
        // already under way when the activity is returned.
        return Robolectric.buildActivity(AboutAppActivity::class.java).setup().get()
    }

    private fun Activity.chip() = findViewById<Chip>(R.id.latestAppStatusChip)
    private fun Activity.spinner() = findViewById<View>(R.id.circularProgressIndicator)

    @Test
    fun chipTellsWhetherThePublishedVersionIsInstalledAndEmailOpensMailChooser() {
        // The published code 15 reads as newer than the installed build, and the 14 used below
        // reads as installed; the chip's text and enabled state flip between the two.
        val newer = openWithStore("""{"appVersionCode": 15}""")
        assertTrue(idleUntil { newer.chip().visibility == View.VISIBLE })
        assertEquals(View.GONE, newer.spinner().visibility)
        assertTrue(newer.chip().isEnabled)
        assertEquals(newer.getString(R.string.latest_version_not_installed), newer.chip().text.toString())
        newer.chip().performClick()
        // Only the host is checked, so any link to play.google.com passes.
        assertEquals("play.google.com", shadowOf(newer).nextStartedActivity.data!!.host)

        newer.findViewById<ImageButton>(R.id.emailImageButton).performClick()
        val chooser = shadowOf(newer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent travels inside the chooser's EXTRA_INTENT rather than being started
        // directly.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        // A second screen is built in the same test after the property is pointed at a new file.
        val same = openWithStore("""{"appVersionCode": 14}""")
        assertTrue(idleUntil { same.chip().visibility == View.VISIBLE })
        assertFalse(same.chip().isEnabled)
        assertEquals(same.getString(R.string.latest_version_installed), same.chip().text.toString())
    }

    @Test
    fun unreadableOrMissingVersionOnlyHidesTheSpinner() {
        // Both text that is not JSON and a JSON object with no appVersionCode must end with the
        // spinner gone and the chip never shown.
        for (json in listOf("not json", "{}")) {
            val screen = openWithStore(json)
            // The JSON string is the assertion message, so a failure names the input that broke.
            assertTrue(json, idleUntil { screen.spinner().visibility == View.GONE })
            assertEquals(json, View.GONE, screen.chip().visibility)
        }
    }
}
