/*
 * Holds a mutable integer-to-integer map in a ViewModel so filter selections survive configuration
 * changes.
 */
package app.filter.viewmodel;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;

/**
 * The type Filter view model.

 */
public
final class FilterViewModel extends ViewModel {

	public final HashMap<Integer, Integer> getFilterSelectionMap() {
		// The live map is returned, so callers edit it in place.
		return filterSelectionMap;
	}

	private HashMap<Integer, Integer> filterSelectionMap = new HashMap<>();

}
