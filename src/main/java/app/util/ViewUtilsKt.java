/*
 * Static helpers written in Kotlin extension style, so the first parameter is the receiver (hence
 * the "$this$" names in the checks). They measure an image's on-screen size, show a snackbar with
 * an accent-coloured action, and convert dp to pixels.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.evretix.easycamscanner.R;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class ViewUtilsKt {
	/**
	 * Scales the drawable's intrinsic size by the image matrix's scale terms. For example, 200×100
	 * at scale 1.5 gives (300, 150). Translation and skew are ignored. The check throws when the
	 * view has no drawable.
	 */
	public static final Pair<Integer, Integer> getDrawableSize(ImageView imageView) {
		Intrinsics.checkParameterIsNotNull(imageView, "$this$getDrawableSize");
		float[] matrixValues = new float[9];
		imageView.getImageMatrix().getValues(matrixValues);
		float scaleX = matrixValues[Matrix.MSCALE_X];
		float scaleY = matrixValues[Matrix.MSCALE_Y];
		Drawable drawable = imageView.getDrawable();
		Intrinsics.checkExpressionValueIsNotNull(drawable, "d");
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		return new Pair<>(Integer.valueOf(MathKt.roundToInt(intrinsicWidth * scaleX)), Integer.valueOf(MathKt.roundToInt(intrinsicHeight * scaleY)));
	}
	
	/**
	 * Applies colorAccent through setActionTextColor() before calling show().
	 */
	public static final void showColoredAction(Snackbar snackbar, Context context) {
		Intrinsics.checkParameterIsNotNull(snackbar, "$this$showColoredAction");
		Intrinsics.checkParameterIsNotNull(context, "context");
		snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent));
		snackbar.show();
	}
	
	/**
	 * Multiplies by density without the font scale that spToPx applies. For example, 8 dp at
	 * density 2.75 gives 22.0 px, left unrounded.
	 */
	public static final float dpToPx(View view, float dp) {
		Intrinsics.checkParameterIsNotNull(view, "$this$dpToPx");
		Context context = view.getContext();
		Intrinsics.checkExpressionValueIsNotNull(context, "context");
		Resources resources = context.getResources();
		Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		return dp * displayMetrics.density;
	}
}
