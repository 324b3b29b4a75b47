/*
 * Handles the Play review-info request. On success it launches the review flow on the stored
 * activity, and when that flow finishes it saves the current time as the last review-dialog time
 * through RateUsManager. A failed request launches nothing and records no time, so a later check
 * may try again.
 */
package app.rate;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import kotlin.jvm.internal.Intrinsics;

/**
 * Launches the review flow once the review request succeeds and records when the dialog was triggered.
 */
final
class RequestReviewListener
		implements OnCompleteListener<ReviewInfo> {
  /**
   * The same manager that issued the request must launch the flow with its result.
   */
  final ReviewManager manager;
  /**
   * This is a strong reference, kept until the request and flow complete.
   */
  final Activity activity;
  

	@Override
	public final void onComplete(Task<ReviewInfo> request) {

		Intrinsics.checkParameterIsNotNull(request, "request");
		// Without this check, getResult on a failed task would throw rather than return info.
		if (request.isSuccessful()) {
			ReviewInfo reviewInfo = request.getResult();
			Intrinsics.checkExpressionValueIsNotNull(reviewInfo, "request.result");
			Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
			Intrinsics.checkExpressionValueIsNotNull(flow, "manager.launchReviewFlow(activity, reviewInfo)");
			flow.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public final void onComplete(Task<Void> task) {
					Intrinsics.checkParameterIsNotNull(task, "<anonymous parameter 0>");
					// The time is recorded whether or not the flow succeeded, since the task
					// outcome is never checked here.
					RateUsManager.RateUsHelper.markRateDialogShown(RateUsManager.instance, activity);
				}
			});
		}
	}

	/**
	 * The manager and activity come from requestReview once it has confirmed the activity exists
	 * and is not finishing.
	 */
	RequestReviewListener(ReviewManager manager, Activity activity) {
		super();
		this.manager = manager;
		this.activity = activity;
	}

}
