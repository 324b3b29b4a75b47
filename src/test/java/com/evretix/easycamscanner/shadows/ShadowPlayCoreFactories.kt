/*
 * Replaces the factories the app calls for Play Core's update and review managers with shadows.
 * They hand out subclasses of Play Core's fakes that record what the app asked of them. Each
 * factory shares one manager through its companion. A test may set that manager first; otherwise
 * the first create builds one and keeps it. Setting it back to null makes the next create build a
 * fresh one.
 */
package com.evretix.easycamscanner.shadows

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.android.play.core.tasks.Task
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the Play Store: AppUpdateManagerFactory.create hands out Play Core's own
 * FakeAppUpdateManager, which also keeps the request code of each flow it starts.
 */
@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
    class RecordingAppUpdateManager(context: Context) : FakeAppUpdateManager(context) {
        /**
         * The request code of each update flow, in call order. The flow itself still runs in the
         * fake.
         */
        val requestCodes = ArrayList<Int>()

        override fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
            requestCodes.add(requestCode)
            return super.startUpdateFlowForResult(info, type, activity, requestCode)
        }
    }

    companion object {
        /** The store's manager; a test sets it before the app asks for one. */
        var manager: RecordingAppUpdateManager? = null

        /**
         * Returns the set manager, or builds one for this context and keeps it so that later calls
         * get the same instance.
         */
        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager =
            manager ?: RecordingAppUpdateManager(context).also { manager = it }
    }
}

/**
 * Stands in for the Play Store: ReviewManagerFactory.create hands out Play Core's own
 * FakeReviewManager, which also keeps the activities it launched the review flow on.
 */
@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    class RecordingReviewManager(context: Context) : FakeReviewManager(context) {
        /**
         * The activities the review flow was launched on, in call order.
         */
        val launchedOn = ArrayList<Activity>()

        override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
            launchedOn.add(activity)
            return super.launchReviewFlow(activity, reviewInfo)
        }
    }

    companion object {
        /**
         * The shared review manager. It stays null until a test sets it or create first runs.
         */
        var manager: RecordingReviewManager? = null

        @JvmStatic
        @Implementation
        fun create(context: Context): ReviewManager =
            manager ?: RecordingReviewManager(context).also { manager = it }
    }
}
