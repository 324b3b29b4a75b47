/*
 * Checks the in-app update and rating flows of the document list, with Play Core's fakes standing
 * in for the store. Before each test the recording managers are handed to the shadow factories, so
 * every create call the app makes returns them. After each test they are cleared and the database
 * is forgotten. The update test steers the fake through availability, acceptance and download
 * while watching the bottom sheet, the snackbar and the request codes. The rating test counts
 * successful tasks and reads the stored dialog time.
 */
package com.evretix.easycamscanner

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.rate.RateUsManager
import com.evretix.easycamscanner.main.view.DocListActivity
import com.evretix.easycamscanner.shadows.ShadowAppUpdateManagerFactory
import com.evretix.easycamscanner.shadows.ShadowReviewManagerFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppUpdateManagerFactory::class, ShadowReviewManagerFactory::class])
class UpdateAndRatingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ShadowAppUpdateManagerFactory.RecordingAppUpdateManager(app)
    private val reviews = ShadowReviewManagerFactory.RecordingReviewManager(app)
    /**
     * The preference file holding last_rate_dialog_time, read to tell whether a review was asked
     * for.
     */
    private val rates = app.getSharedPreferences("rate_us_shared_pref", Context.MODE_PRIVATE)

    @Before
    fun standInForStore() {
        ShadowAppUpdateManagerFactory.manager = store
        ShadowReviewManagerFactory.manager = reviews
    }

    @After
    fun closeDatabase() {
        // Cleared so that create builds a new manager in a later test instead of returning this
        // one.
        ShadowAppUpdateManagerFactory.manager = null
        ShadowReviewManagerFactory.manager = null
        forgetDatabase()
    }

    @Test
    fun availableUpdateExpandsSheetStartsFlowAndDownloadedOneOffersInstall() {
        // The fake reports an available update with version code 15.
        store.setUpdateAvailable(15)
        val controller = Robolectric.buildActivity(DocListActivity::class.java).setup()
        val activity = controller.get()
        val sheet = BottomSheetBehavior.from(activity.findViewById<ConstraintLayout>(R.id.appUpdateConstraintLayout))
        assertTrue(idleFrames { sheet.state == BottomSheetBehavior.STATE_EXPANDED })

        // A tap at the centre of Update reaches Update, not the Scan button drawn beside the sheet.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val update = activity.findViewById<View>(R.id.updateButton)
        // The centre of Update in window coordinates. Dispatching there through the decor view
        // lets hit testing pick the receiving view, which performClick would skip.
        val at = IntArray(2).also { update.getLocationInWindow(it) }
        val x = at[0] + update.width / 2f
        val y = at[1] + update.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        idleFrames(200) { false }
        // No activity was started, so the tap did not reach Scan.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Exactly one update flow was started, with request code 60.
        assertEquals(listOf(60), store.requestCodes)
        assertTrue(store.isConfirmationDialogVisible)

        // The fake is accepted, downloads and completes while the activity is paused. After
        // resume, the downloaded message must still appear.
        controller.pause()
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        controller.resume()
        assertTrue(idleFrames { showsText(activity, activity.getString(R.string.update_downloaded)) })
        // The snackbar's action must trigger the install, which the fake reports as its install
        // splash being visible.
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun reviewIsAskedAfterMoreThanThreeTasksAndItsTimeRecorded() {
        val activity = Robolectric.buildActivity(DocListActivity::class.java).setup().get()
        // Three successful tasks are not enough: no review is launched and no time is stored.
        repeat(3) { RateUsManager.instance.incrementSuccessfulTaskCount(activity) }
        RateUsManager.instance.requestReview(java.lang.ref.WeakReference(activity))
        idleFrames(500) { false }
        assertEquals(0, reviews.launchedOn.size)
        assertEquals(0L, rates.getLong("last_rate_dialog_time", 0))

        // The fourth task crosses the limit. The stored time must be no earlier than the moment
        // just before the request.
        RateUsManager.instance.incrementSuccessfulTaskCount(activity)
        val before = System.currentTimeMillis()
        RateUsManager.instance.requestReview(java.lang.ref.WeakReference(activity))
        assertTrue(idleFrames { rates.getLong("last_rate_dialog_time", 0) >= before })
        assertEquals(listOf(activity), reviews.launchedOn)
    }
}
