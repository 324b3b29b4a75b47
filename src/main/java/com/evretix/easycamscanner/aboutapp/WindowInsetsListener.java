/*
 * Pads the bottom of the view it is attached to by the system window bottom inset, keeping the
 * other three paddings. The insets are returned unchanged, so the views below it still receive
 * them.
 */
package com.evretix.easycamscanner.aboutapp;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

final class WindowInsetsListener implements OnApplyWindowInsetsListener {

	public static final WindowInsetsListener INSTANCE = new WindowInsetsListener();

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		Intrinsics.checkNotNullExpressionValue(v, "v");
		Intrinsics.checkNotNullExpressionValue(insets, "insets");
		// Pad the bottom of the view by the bottom inset
		int bottom = insets.getSystemWindowInsetBottom();
		// Replaces any bottom padding from the layout rather than adding to it; for example, an
		// inset of 48 gives a bottom padding of exactly 48.
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
		return insets;
	}

}
