/*
 * Handles the what's-new button: it records the shown flag in the preferences and closes the
 * dialog, so WhatsNew.show returns early from then on.
 */
package app.whatsnew;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

final class DismissClickListener implements View.OnClickListener {
	final AlertDialog dialog;
	final SharedPreferences preferences;
	
	@Override
	public final void onClick(View view) {
		// This literal must match WhatsNew.IS_WHATS_NEW_SHOWED. apply() saves asynchronously.
		this.preferences.edit().putBoolean("is_whats_new_showed", true).apply();
		this.dialog.dismiss();
	}
	
	DismissClickListener(SharedPreferences preferences, AlertDialog dialog) {
		this.preferences = preferences;
		this.dialog = dialog;
	}
}
