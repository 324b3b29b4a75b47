/*
 * Shows the about screen. The stored language is applied to the base context before creation. A
 * toolbar is set up with an up arrow that goes back, a fixed version label is shown, and buttons
 * open an email chooser, a web page and the store listing. An AppVersionViewModel comes from
 * ViewModelProvider, and the status it exposes is observed to toggle a progress spinner and a
 * status chip before startListening is called. Views are looked up through findCachedViewById,
 * which memoizes findViewById results in one map shared by every handler.
 */
package com.evretix.easycamscanner.aboutapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.evretix.easycamscanner.R;
import com.evretix.easycamscanner.language.LanguageManager;

import app.ViewIds;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class AboutAppActivity extends AppCompatActivity {

	/**
	 * Maps view ids to views found by findViewById. It is created lazily on the first lookup and
	 * is never cleared in this class.
	 */
	private HashMap viewCache;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Throws at once if a null context arrives, before any language lookup is attempted.
		Intrinsics.checkNotNullParameter(newBase, "newBase");
		String selectedLanguage = LanguageManager.getSelectedLanguage(newBase);
		// The context handed to the superclass is whatever changeLanguage returns for the stored
		// selection, so the getString calls later in onCreate resolve against it.
		super.attachBaseContext(LanguageManager.changeLanguage(newBase, selectedLanguage));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findCachedViewById call, because findViewById finds nothing until
		// the layout is set.
		setContentView(R.layout.activity_about_app);

		MaterialToolbar toolbar = (MaterialToolbar) findCachedViewById(ViewIds.toolbar);
		// Registering the toolbar first is what lets the later getSupportActionBar calls reach it
		// for the up arrow and the title.
		setSupportActionBar(toolbar);
	
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	
		ActionBar actionBarUp = getSupportActionBar();
		if (actionBarUp != null) {
			actionBarUp.setDisplayShowHomeEnabled(true);
		}
	
		// API R and up use WindowInsetsController, and P up to R use the older system UI flags.
		// Below P the bars keep their theme settings and no inset padding is applied. For example,
		// SDK 29 takes the second branch.
		int sdkValue = android.os.Build.VERSION.SDK_INT;
		if (sdkValue >= android.os.Build.VERSION_CODES.R) {
			Window window = getWindow();
			Intrinsics.checkNotNullExpressionValue(window, "window");
			window.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.white));
			Window window2 = getWindow();
			Intrinsics.checkNotNullExpressionValue(window2, "window");
			WindowInsetsController windowInsetsController = window2.getInsetsController();
			if (windowInsetsController != null) {
				// Passing the flag as both value and mask sets only the light-navigation bit and
				// leaves the other appearance bits as they were, giving dark icons on the white
				// bar.
				windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
			}
			applyInsetsListener();
		} else if (sdkValue >= android.os.Build.VERSION_CODES.P) {
			Window window3 = getWindow();
			Intrinsics.checkNotNullExpressionValue(window3, "window");
			window3.setNavigationBarColor(ContextCompat.getColor(this, android.R.color.white));
			Window window4 = getWindow();
			Intrinsics.checkNotNullExpressionValue(window4, "window");
			View decorView = window4.getDecorView();
			Intrinsics.checkNotNullExpressionValue(decorView, "window.decorView");
			Window window5 = getWindow();
			Intrinsics.checkNotNullExpressionValue(window5, "window");
			View decorView2 = window5.getDecorView();
			Intrinsics.checkNotNullExpressionValue(decorView2, "window.decorView");
			// The current flags are ORed in so earlier settings survive. LAYOUT_HIDE_NAVIGATION
			// lets content draw behind the navigation bar, which is why the bottom inset padding
			// is applied next.
			decorView.setSystemUiVisibility(decorView2.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			applyInsetsListener();
		}
	
		ActionBar aboutAppTitle = getSupportActionBar();
		if (aboutAppTitle != null) {
			aboutAppTitle.setTitle(getString(R.string.about_app));
		}
	
		((MaterialToolbar) findCachedViewById(ViewIds.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// The toolbar's up arrow acts like the back button rather than navigating to a
				// parent activity.
				AboutAppActivity.this.onBackPressed();
			}
		});
	
		TextView appVersionTextView = (TextView) findCachedViewById(ViewIds.appVersionTextView);
		Intrinsics.checkNotNullExpressionValue(appVersionTextView, "appVersionTextView");
		// The label is fixed text, not read from the installed package, so this shows "v1.1.0"
		// whatever version is running.
		appVersionTextView.setText("v".concat("1.1.0"));
	
		((ImageButton) findCachedViewById(ViewIds.emailImageButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// ACTION_SENDTO with a mailto URI offers only apps that handle mail, and
				// createChooser shows the picker every time instead of using a remembered default.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "hello@company.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Free CamScanner");
				AboutAppActivity.this.startActivity(Intent.createChooser(emailIntent, "Send email"));
			}
		});
	
		((ImageButton) findCachedViewById(ViewIds.websiteImageButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://www.company.example/"));
				// Opens the site in whatever app handles a plain view intent for that URL.
				AboutAppActivity.this.startActivity(browserIntent);
			}
		});
	
		((Chip) findCachedViewById(ViewIds.latestAppStatusChip)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				// The store listing is opened as an https URL, so either a browser or the store
				// app may take it.
				browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evretix.easycamscanner"));
				AboutAppActivity.this.startActivity(browserIntent);
			}
		});
	
		ViewModelProvider.AndroidViewModelFactory factory = new ViewModelProvider.AndroidViewModelFactory(getApplication());
		// The provider scopes the view model to this activity, so a recreated activity gets the
		// same AppVersionViewModel instance back.
		ViewModelProvider viewModelProvider = new ViewModelProvider(this, factory);
		ViewModel createdAppVersionViewModel = viewModelProvider.get(AppVersionViewModel.class);
		Intrinsics.checkNotNullExpressionValue(createdAppVersionViewModel, "ViewModelProvider(this, …AppViewModel::class.java)");
		AppVersionViewModel appVersionViewModel = (AppVersionViewModel) createdAppVersionViewModel;
		appVersionViewModel.getStatus().observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer status) {
				// The nested checks act as a switch on status. 1 shows the spinner, and 2 only
				// hides it. 3 hides it and shows an enabled, raised chip with the not-installed
				// text, and 4 hides it and shows a disabled chip with the installed text. Null or
				// any other value changes nothing.
				if (status == null || status != 1) {
					if (status == null || status != 2) {
						if (status == null || status != 3) {
							if (status == null || status != 4) {
								// do nothing
							} else {
								ProgressBar circularProgressIndicator = (CircularProgressIndicator) AboutAppActivity.this.findCachedViewById(ViewIds.circularProgressIndicator);
								Intrinsics.checkNotNullExpressionValue(circularProgressIndicator, "circularProgressIndicator");
								circularProgressIndicator.setVisibility(View.GONE);
								Chip latestAppStatusChip = (Chip) AboutAppActivity.this.findCachedViewById(ViewIds.latestAppStatusChip);
								Intrinsics.checkNotNullExpressionValue(latestAppStatusChip, "latestAppStatusChip");
								// Disabling the chip stops its click listener from opening the
								// store listing.
								latestAppStatusChip.setEnabled(false);
								Chip latestAppStatusChip2 = (Chip) AboutAppActivity.this.findCachedViewById(ViewIds.latestAppStatusChip);
								Intrinsics.checkNotNullExpressionValue(latestAppStatusChip2, "latestAppStatusChip");
								latestAppStatusChip2.setText(AboutAppActivity.this.getString(R.string.latest_version_installed));
								Chip latestAppStatusChip3 = (Chip) AboutAppActivity.this.findCachedViewById(ViewIds.latestAppStatusChip);
								Intrinsics.checkNotNullExpressionValue(latestAppStatusChip3, "latestAppStatusChip");
								latestAppStatusChip3.setVisibility(View.VISIBLE);
							}
						} else {
							ProgressBar circularProgressIndicator = (CircularProgressIndicator) AboutAppActivity.this.findCachedViewById(ViewIds.circularProgressIndicator);
							Intrinsics.checkNotNullExpressionValue(circularProgressIndicator, "circularProgressIndicator");
							circularProgressIndicator.setVisibility(View.GONE);
							Chip latestAppStatusChip = (Chip) AboutAppActivity.this.findCachedViewById(ViewIds.latestAppStatusChip);
							Intrinsics.checkNotNullExpressionValue(latestAppStatusChip, "latestAppStatusChip");
							// Enabling the chip lets the click listener set earlier open the store
							// listing.
							latestAppStatusChip.setEnabled(true);
							Chip latestAppStatusChip2 = (Chip) AboutAppActivity.this.findCachedViewById(ViewIds.latestAppStatusChip);
							Intrinsics.checkNotNullExpressionValue(latestAppStatusChip2, "latestAppStatusChip");
							latestAppStatusChip2.setElevation(AboutAppActivity.this.getResources().getDimension(R.dimen.app_update_status_chip_elevation));
							Chip latestAppStatusChip3 = (Chip) AboutAppActivity.this.findCachedViewById(ViewIds.latestAppStatusChip);
							Intrinsics.checkNotNullExpressionValue(latestAppStatusChip3, "latestAppStatusChip");
							latestAppStatusChip3.setText(AboutAppActivity.this.getString(R.string.latest_version_not_installed));
							Chip latestAppStatusChip4 = (Chip) AboutAppActivity.this.findCachedViewById(ViewIds.latestAppStatusChip);
							Intrinsics.checkNotNullExpressionValue(latestAppStatusChip4, "latestAppStatusChip");
							latestAppStatusChip4.setVisibility(View.VISIBLE);
						}
					} else {
						ProgressBar circularProgressIndicator = (CircularProgressIndicator) AboutAppActivity.this.findCachedViewById(ViewIds.circularProgressIndicator);
						Intrinsics.checkNotNullExpressionValue(circularProgressIndicator, "circularProgressIndicator");
						circularProgressIndicator.setVisibility(View.GONE);
					}
				} else {
					ProgressBar circularProgressIndicator = (CircularProgressIndicator) AboutAppActivity.this.findCachedViewById(ViewIds.circularProgressIndicator);
					Intrinsics.checkNotNullExpressionValue(circularProgressIndicator, "circularProgressIndicator");
					circularProgressIndicator.setVisibility(View.VISIBLE);
				}
			}

		});
		// Called last, once the view handlers and the status observer are in place.
		appVersionViewModel.startListening();
	}

	private void applyInsetsListener() {
		CoordinatorLayout aboutAppRootView = (CoordinatorLayout) findCachedViewById(ViewIds.rootView);

		// The listener holds no state, so one shared instance serves every activity instance.
		ViewCompat.setOnApplyWindowInsetsListener(aboutAppRootView, WindowInsetsListener.INSTANCE);
	}

	/**
	 * Returns null for an id absent from the layout. A stored null counts as a miss, so the next
	 * call searches again. For example, the first toolbar lookup runs findViewById and stores the
	 * result, and the later toolbar lookups are map hits keyed by the boxed id.
	 */
	public View findCachedViewById(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}
		View viewByIdCached = (View) this.viewCache.get(id);
		if (viewByIdCached == null) {
			viewByIdCached = findViewById(id);
			this.viewCache.put(id, viewByIdCached);
		}
		return viewByIdCached;
	}
}
