package app.whatsnew;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

final class DismissClickListener implements View.OnClickListener {
	final AlertDialog val$dialog;
	final SharedPreferences val$preferences;
	
	@Override
	public final void onClick(View it) {
		// Records the shown flag before dismissing. apply() writes asynchronously. The key must
		// equal WhatsNew.IS_WHATS_NEW_SHOWED.
		this.val$preferences.edit().putBoolean("is_whats_new_showed", true).apply();
		this.val$dialog.dismiss();
	}
	
	DismissClickListener(SharedPreferences preferences, AlertDialog dialog) {
		this.val$preferences = preferences;
		this.val$dialog = dialog;
	}
}
