/*
 * Keeps a mutable integer-keyed map of CropData in a ViewModel, so cached crop state outlives
 * configuration changes.
 */
package app.crop.viewmodel;

import androidx.lifecycle.ViewModel;

import app.crop.model.CropData;

import java.util.HashMap;

/**
 * The type Crop view model.

 */
public
final class CropViewModel extends ViewModel {

	private HashMap<Integer, CropData> cropDataMap = new HashMap<>();

	/**
	 * Callers mutate the returned map directly.
	 */
	public final HashMap<Integer, CropData> getCropDataMap() {
		return this.cropDataMap;
	}

}
