package app.listener;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public
interface LanguageItemListener {

	/**
	 * Callback method for item clicked.
	 *
	 * @param view the clicked view
	 */
	void onItemClicked(View view);
	/**
	 * Callback method for item long clicked.
	 *
	 * @param view the long clicked view
	 */
	void onItemLongClicked(View view);



	/**
	 * Static default body for onItemClicked. It only throws on a null view and does nothing else.
	 */
	final class ItemClickListenerDefaults {


		public static void onItemClickedDefault(LanguageItemListener listener, View view) {
			Intrinsics.checkParameterIsNotNull(view, "view");
		}

	}
}
