/*
 * Converts sp to pixels using scaledDensity, which includes the user's font scale. For example, 14
 * sp at scaledDensity 3.0 gives 42.0 px, unrounded.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import kotlin.jvm.internal.Intrinsics;

public final class DimensionUtils {
	public static final float spToPx(Context context, int sp) {
		Intrinsics.checkParameterIsNotNull(context, "context");
		Resources resources = context.getResources();
		Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		return sp * displayMetrics.scaledDensity;
	}
}
