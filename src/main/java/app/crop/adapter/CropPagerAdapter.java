/*
 * Supplies a ViewPager2 with one crop page per file path, building each page's fragment on demand
 * from the path at that position. The fragment also receives its position.
 */
package app.crop.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evretix.easycamscanner.crop.view.CropImageFragment;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * The type Crop pager adapter.

 */
public
final class CropPagerAdapter extends FragmentStateAdapter {

	/**
	 * This is the caller's own list, not a copy, so later edits to it change what the page count
	 * and page creation read.
	 */
	private final ArrayList<String> filePaths;

	public CropPagerAdapter(FragmentActivity activity, ArrayList<String> filePathList) {
		super(activity);
		Intrinsics.checkParameterIsNotNull(activity, "activity");
		Intrinsics.checkParameterIsNotNull(filePathList, "filePathList");
		this.filePaths = filePathList;

	}

	@Override
	public int getItemCount() {
		// There is one page per path. An empty list yields no pages.
		return this.filePaths.size();
	}

	@Override
	public Fragment createFragment(int position) {
		CropImageFragment.Companion companion = CropImageFragment.Companion;
		// Position must lie in 0..size-1, or get throws IndexOutOfBoundsException.
		String filePath = this.filePaths.get(position);
		Intrinsics.checkExpressionValueIsNotNull(filePath, "filePathList[position]");
		return companion.newInstance(filePath, position);
	}

}
