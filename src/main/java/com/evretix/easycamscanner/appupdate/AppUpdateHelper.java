/*
 * Wraps the Play in-app update manager for flexible updates on behalf of one weakly held activity.
 * Callers check for an update with notifyIfUpdateAvailable or checkAndStartUpdate, start the flow
 * with startUpdate, and finish with completeUpdate once onDownloaded fires. The install-state
 * listener is registered on each resume and in startUpdate, and removed on pause, so download and
 * failure callbacks follow the lifecycle of the owner passed in. Each resume also reports an
 * already downloaded update again.
 */
package com.evretix.easycamscanner.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppUpdateHelper implements LifecycleObserver {

	private final AppUpdateManager appUpdateManager;
	private final InstallStateUpdatedListener installStateListener;
	/**
	 * Held weakly so the helper does not keep the activity reachable; get() can return null once
	 * the activity is collected.
	 */
	private final WeakReference<? extends Activity> activityRef;
	private final LifecycleOwner lifecycleOwner;
	private final AppUpdateListener listener;

	public AppUpdateHelper(WeakReference<? extends Activity> activity, LifecycleOwner lifecycleOwner, AppUpdateListener listener) {
		super();
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(lifecycleOwner, "lifecycleOwner");
		Intrinsics.checkNotNullParameter(listener, "listener");
		this.activityRef = activity;
		this.lifecycleOwner = lifecycleOwner;
		this.listener = listener;
		// The manager is built from the referenced activity once, at construction time.
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this.activityRef.get());
		Intrinsics.checkNotNullExpressionValue(appUpdateManager, "AppUpdateManagerFactory.create(activity.get()!!)");
		this.appUpdateManager = appUpdateManager;
		this.installStateListener = new InstallStateUpdatedListener() {

			@Override
			public final void onStateUpdate(InstallState state) {
				Intrinsics.checkNotNullParameter(state, "state");
				// Only DOWNLOADED and FAILED are forwarded; every other install status, such as
				// pending or downloading, is ignored.
				switch (state.installStatus()) {
					case InstallStatus.DOWNLOADED:
						listener.onDownloaded();
						break;
					case InstallStatus.FAILED:
						listener.onFailed();
						break;
				}
			}

		};
		// Added after the listener is set, since an owner that is already resumed gets
		// onActivityResume at once.
		this.lifecycleOwner.getLifecycle().addObserver(this);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	private final void onActivityResume() {
		// Registered on each resume and removed on pause, so state events reach the listener only
		// between those two events.
		appUpdateManager.registerListener(installStateListener);
		Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();
		appUpdateInfo.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

			@Override
			public final void onSuccess(AppUpdateInfo info) {
				// Catches an update that finished downloading while the activity was paused and
				// the state listener was not registered.
				if (info.installStatus() == InstallStatus.DOWNLOADED) {
					// The state listener is unregistered before onDownloaded is called here.
					appUpdateManager.unregisterListener(installStateListener);
					listener.onDownloaded();
				}
			}

		});
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	private final void onActivityPause() {
		appUpdateManager.unregisterListener(installStateListener);
	}

	/**
	 * The answer arrives asynchronously. onUpdateAvailable fires only when an update is available and a flexible update is
	 * allowed; otherwise, and when the task fails, nothing is reported.
	 */
	public final void notifyIfUpdateAvailable() {
		Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();
		Intrinsics.checkNotNullExpressionValue(appUpdateInfo, "appUpdateManager.appUpdateInfo");
		appUpdateInfo.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

			@Override
			public final void onSuccess(AppUpdateInfo info) {
				boolean flexible = false;
				// Both conditions must hold. For example, an available update that allows only the
				// immediate type reports nothing.
				if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
					flexible = true;
				}
				if (flexible) {
					listener.onUpdateAvailable(info);
				}
			}

		});
	}

	/**
	 * Asks the manager to install the downloaded flexible update; meant to be called after
	 * onDownloaded has fired.
	 */
	public final void completeUpdate() {
		appUpdateManager.completeUpdate();
	}

	/**
	 * Runs the same check as notifyIfUpdateAvailable but starts the flow directly instead of
	 * handing the info to the listener.
	 */
	public final void checkAndStartUpdate() {
		Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();
		Intrinsics.checkNotNullExpressionValue(appUpdateInfo, "appUpdateManager.appUpdateInfo");
		appUpdateInfo.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

			@Override
			public final void onSuccess(AppUpdateInfo info) {
				boolean flexible = false;
				if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
					flexible = true;
				}
				if (flexible) {
					startUpdate(info);
				}
			}

		});
	}

	public final void startUpdate(AppUpdateInfo appUpdateInfo) {
		Intrinsics.checkNotNullParameter(appUpdateInfo, "appUpdateInfo");
		// Registered before the flow starts so download and failure states are caught without
		// waiting for the next resume.
		appUpdateManager.registerListener(installStateListener);
		// Exceptions from starting the flow are printed and not rethrown, so callers see none.
		try {
			// request code 60
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, activityRef.get(), 60);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented by the caller; onUpdateAvailable hands over the AppUpdateInfo that startUpdate
	 * expects.
	 */
	public interface AppUpdateListener {

		void onUpdateAvailable(AppUpdateInfo appUpdateInfo);

		void onDownloaded();

		void onFailed();

	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}

	}

	static {
		new Companion(null);
	}

}
