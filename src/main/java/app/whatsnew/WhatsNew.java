/*
 * Shows a what's-new dialog until its button has been pressed once. The Companion reads a boolean
 * flag from a private preferences file. If the flag is unset, it inflates the custom layout into a
 * non-cancelable AlertDialog and wires the button to DismissClickListener, which stores the flag.
 * hide does nothing.
 */
package app.whatsnew;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evretix.easycamscanner.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class WhatsNew {
	
	// DismissClickListener writes the same key as a literal, so both must change together.
	private static final String IS_WHATS_NEW_SHOWED = "is_whats_new_showed";
	
	public static final WhatsNew.Companion Companion = new WhatsNew.Companion(null);
	
	public static final class Companion {
		private final SharedPreferences getPrefs(Activity activity) {
			// The file name is shared with whoever writes the flag.
			SharedPreferences prefs = activity.getSharedPreferences("whatsnew_shared_pref", Context.MODE_PRIVATE);
			Intrinsics.checkExpressionValueIsNotNull(prefs, "activity.getSharedPrefer…EF, Context.MODE_PRIVATE)");
			return prefs;
		}
		
		private final boolean isShown(SharedPreferences preferences) {
			// Defaults to false, so the dialog appears whenever the flag has never been written.
			return preferences.getBoolean(IS_WHATS_NEW_SHOWED, false);
		}
		
		/**
		 * Shows the what's-new dialog unless its button was pressed before. Only that button
		 * closes it, recording the flag through DismissClickListener.
		 */
		public final void show(Activity activity) {
			Intrinsics.checkNotNullParameter(activity, "activity");
			SharedPreferences preferences = getPrefs(activity);
			if (isShown(preferences)) {
				return;
			}
			// Inflated with a null parent because the AlertDialog hosts the view.
			View view = LayoutInflater.from(activity).inflate(R.layout.custom_dialog, null);
			AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
			// The listener needs this dialog and the same preferences object, so it can only be
			// attached after create().
			view.findViewById(R.id.whatsNewButton).setOnClickListener(new DismissClickListener(preferences, dialog));
			dialog.show();
		}
		
		/**
		 * The body is empty, so calling this has no effect on a dialog already shown.
		 */
		public final void hide(Activity activity) {
		}
		
		private Companion() {}
		
		/**
		 * The marker is ignored. This delegates to the private constructor and is used by the
		 * static Companion field.
		 */
		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
