package app.listener;

import com.evretix.easycamscanner.db.Document;

/**
 * This is a listener which is used to communicate between DocumentAdapter and its parent view
 */
public
interface DocumentListener {

	/**
	 * Called when an item of the documents list is clicked
	 *
	 */
	void onItemClicked(Object item);
	/**
	 * Called when an item of the documents list is clicked long
	 *
	 */
	void onItemLongClicked(Object item);



	/**
	 * Called when the share button of an item of the documents list is clicked
	 *
	 */

	void onShareClicked(Document document);
}
