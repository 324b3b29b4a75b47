/*
 * Checks the feedback screen against a file-backed store that the "firebase.database.file" system
 * property points at a fresh temporary path for each test. Each test opens the activity, types
 * into its fields and presses Send, then reads the result from the JSON file, the latest toast and
 * whether the activity is finishing. Network state is set on the shadowed ConnectivityManager
 * before the activity opens. The `@Before` step sets the property and the `@After` step clears it,
 * so the tests never share a store.
 */
package com.evretix.easycamscanner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Button
import android.widget.EditText
import com.evretix.easycamscanner.feedback.FeedbackActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * The Robolectric application for this test; it supplies the system services and the expected
     * strings.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same ConnectivityManager the activity gets, so capabilities set on its shadow are what
     * the activity sees.
     */
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Assigned anew before each test by freshStore, which is why it is lateinit.
     */
    private lateinit var store: File

    @Before
    fun freshStore() {
        // createTempFile reserves a unique name, and deleting it at once leaves a path that does
        // not exist yet. The offline test can then tell that nothing was written, because the file
        // is still missing.
        store = File.createTempFile("firebase", ".json").apply { delete() }
        // Points the store at this test's path before any activity is built.
        System.setProperty("firebase.database.file", store.absolutePath)
    }

    @After
    fun clearStore() {
        // Clears the property first so that no later test picks up a path that is about to be
        // deleted.
        System.clearProperty("firebase.database.file")
        store.delete()
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * views can be found and clicked.
     */
    private fun open() = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()

    /**
     * Scopes text entry to a FeedbackActivity so the tests can write activity.type(id, text).
     */
    private fun FeedbackActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun feedbackIsStoredWithEmailAndScreenCloses() {
        // Capabilities that include INTERNET, bound to the active network, make the device look
        // online to the activity.
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val activity = open()
        // The leading and trailing spaces here and in the next field check that both values are
        // stored trimmed (see the assertions below).
        activity.type(R.id.emailIdEditText, " me@example.com ")
        activity.type(R.id.feedbackEditText, "Crops are great ")
        activity.findViewById<Button>(R.id.sendButton).performClick()

        // Saving finishes on other threads, so this waits up to the default 10 s for the activity
        // to finish. idleUntil returns false on timeout, and the test then fails here.
        assertTrue(idleUntil { activity.isFinishing })
        // Records sit under a top-level "feedback" object, keyed by an id the test does not know
        // in advance.
        val feedback = JSONObject(store.readText()).getJSONObject("feedback")
        assertEquals(1, feedback.length())
        // Exactly one key was asserted above, so the first key returned by the iterator is the new
        // record.
        val record = feedback.getJSONObject(feedback.keys().next())
        assertEquals("Crops are great", record.getString("feedbackText"))
        assertEquals("me@example.com", record.getString("emailId"))
        assertEquals(app.getString(R.string.thank_you_submitting_feedback), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offlineSendSaysCheckInternetAndWritesNothing() {
        // With no active network info the activity must treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = open()
        activity.type(R.id.feedbackEditText, "Hello")
        activity.findViewById<Button>(R.id.sendButton).performClick()

        // Waits for any toast at all; the next line checks that it is the "check internet"
        // message.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(app.getString(R.string.please_check_internet), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Passes if the store file was never created, or if it exists but holds no "feedback"
        // entry.
        assertFalse(store.exists() && store.readText().contains("feedback"))
    }

    @Test
    fun sendIsEnabledOnlyWhileFeedbackHoldsMoreThanSpaces() {
        val activity = open()
        val send = activity.findViewById<Button>(R.id.sendButton)
        activity.type(R.id.feedbackEditText, "ok")
        assertTrue(send.isEnabled)
        activity.type(R.id.feedbackEditText, "    ")
        assertFalse(send.isEnabled)
    }
}
