package app.rate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Utility class which handles the logic to decide when to display the In-App Review Dialog provided
 * by Google Play In-App Review API
 */
public
final class RateUsManager {

	/**
	 * The single shared helper instance that all callers use.
	 */
	public static final RateUsHelper instance = new RateUsHelper(null);
	public static final class RateUsHelper {

		private static final String RATE_SHARED_PREF = "rate_us_shared_pref";
		private static final String IS_APP_RATED = "is_app_rated";
		private static final String PREVIOUS_APP_VERSION = "previous_app_version";
		private static final String SUCCESSFUL_TASK_COUNT = "successful_task_count";
		private static final String LAST_RATE_DIALOG_TIME = "last_rate_dialog_time";
		/**
		 * Raising this makes resetOnAppUpdate clear the rated flag, task count and last dialog
		 * time once for each install whose stored version is lower.
		 */
		private static final int CURRENT_APP_VERSION = 14;
		/**
		 * Both checks are strictly greater than, so the dialog needs at least 4 full days and at
		 * least 4 tasks.
		 */
		private static final int DAYS_WITHOUT_RATED = 3;
		private static final int TASKS_COMPLETED_WITHOUT_RATED = 3;

		private RateUsHelper() {}

		public RateUsHelper(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Reset app rating logic on app update.
		 *
		 */
		public  final void resetOnAppUpdate(Activity activity) {

			Intrinsics.checkParameterIsNotNull(activity, "activity");
			SharedPreferences rateSharedPrefer = activity.getSharedPreferences(RATE_SHARED_PREF, Context.MODE_PRIVATE);
			// The stored version defaults to 0, so a first run also writes the reset values.
			if (rateSharedPrefer.getInt(PREVIOUS_APP_VERSION, 0) < CURRENT_APP_VERSION) {
				rateSharedPrefer.edit()
						.putInt(PREVIOUS_APP_VERSION, CURRENT_APP_VERSION)
						.putBoolean(IS_APP_RATED, false)
						.putInt(SUCCESSFUL_TASK_COUNT, 0)
						.putLong(LAST_RATE_DIALOG_TIME, 0)
						.apply();
			}
		}

		/**
		 * This function increments the count of successful tasks completed by the user which will be
		 * used to display the in-app review dialog when it reaches some certain value internally
		 */
		public  final void incrementSuccessfulTaskCount(Activity activity) {

			Intrinsics.checkParameterIsNotNull(activity, "activity");

			SharedPreferences rateSharedPrefer = activity.getSharedPreferences(RATE_SHARED_PREF, Context.MODE_PRIVATE);
			// The task count stops growing once the rated flag is true.
			if (!rateSharedPrefer.getBoolean(IS_APP_RATED, false)) {
				int taskCount = rateSharedPrefer.getInt(SUCCESSFUL_TASK_COUNT, 0);
				taskCount++;
				rateSharedPrefer.edit().putInt(SUCCESSFUL_TASK_COUNT, taskCount).apply();
			}
		}

		/**
		 * This is utility method which is responsible to get the boolean flag value stating if app rating
		 * dialog should be shown to the user or not. This is based on internal logics such as when was
		 * the last time rating dialog was shown, has user already rated the app and the count of
		 * successful tasks
		 */
		private final boolean shouldShowRateDialog(Activity activity) {

			boolean shouldShow = false;
			SharedPreferences rateSharedPrefer = activity.getSharedPreferences(RATE_SHARED_PREF, Context.MODE_PRIVATE);
			if (!rateSharedPrefer.getBoolean(IS_APP_RATED, false)) {
				final int successfulTaskCount = getSuccessfulTaskCount(rateSharedPrefer);
				final long lastRateDialogTime = getLastRateDialogTime(rateSharedPrefer);
				final long currentTime = System.currentTimeMillis();
				final long diffTimeMillis = currentTime - lastRateDialogTime;
				long diffDays = TimeUnit.MILLISECONDS.toDays(diffTimeMillis);
				// A stored time of 0 (never shown, or reset) makes diffDays the days since 1970,
				// so only the task count gates the first dialog. toDays truncates: 3 days 23 hours
				// counts as 3 and fails the check.
				shouldShow = diffDays > DAYS_WITHOUT_RATED && successfulTaskCount > TASKS_COMPLETED_WITHOUT_RATED;
			}
			return shouldShow;
		}

		/**
		 * Request in app review.
		 *
		 * <p>Requests the review flow and launches it once the request succeeds.
		 *
		 */
		public  final void requestReview(WeakReference<? extends Activity> weakActivity) {
			Intrinsics.checkParameterIsNotNull(weakActivity, "weakActivity");

			// Returns early when the activity was collected or is finishing, because the review
			// flow must be launched on a live activity.
			if (weakActivity.get() == null) {
				return;
			}
			Activity activity = weakActivity.get();

			Intrinsics.checkNotNull(activity);
			Intrinsics.checkExpressionValueIsNotNull(activity, "weakActivity.get()!!");
			if (activity.isFinishing()) {
				return;
			}
			if (shouldShowRateDialog(activity)) {
				// Built with the application context, so the manager itself does not keep the
				// activity alive.
				ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
				Intrinsics.checkExpressionValueIsNotNull(manager, "ReviewManagerFactory.cre\u2026ivity.applicationContext)");
				Task<ReviewInfo> requestTask = manager.requestReviewFlow();
				Intrinsics.checkExpressionValueIsNotNull(requestTask, "manager.requestReviewFlow()");
				// The request runs asynchronously. The listener keeps a strong reference to the
				// activity until it completes.
				requestTask.addOnCompleteListener(new RequestReviewListener(manager, activity));
			}
		}

		/**
		 * This is a utility method which will make a log entry in shared prefs about the last time the
		 * Rate dialog was triggered.
		 */
		private final void saveRateDialogTime(Activity activity) {
			SharedPreferences rateSharedPreferences = activity.getSharedPreferences(RATE_SHARED_PREF, Context.MODE_PRIVATE);
			// apply writes asynchronously, so a read right after may still see the old time.
			rateSharedPreferences.edit()
					.putLong(LAST_RATE_DIALOG_TIME, System.currentTimeMillis())
					.apply();
		}

		private final int getSuccessfulTaskCount(SharedPreferences rateSharedPrefer) {
			return rateSharedPrefer.getInt(SUCCESSFUL_TASK_COUNT, 0);
		}

		private final long getLastRateDialogTime(SharedPreferences rateSharedPrefer) {
			return rateSharedPrefer.getLong(LAST_RATE_DIALOG_TIME, 0);
		}

		/**
		 * Static bridge that lets RequestReviewListener call the private saveRateDialogTime.
		 */
		public static final void markRateDialogShown(RateUsHelper helper, Activity activity) {
			helper.saveRateDialogTime(activity);

		}




	}
}
