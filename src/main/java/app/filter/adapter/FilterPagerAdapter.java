/*
 * Feeds a ViewPager2 with one filter page per file path, creating each page's fragment lazily from
 * its path. The fragment also gets its position.
 */
package app.filter.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evretix.easycamscanner.filter.view.FilterImageFragment;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * The type Filter pager adapter.

 */
public
final class FilterPagerAdapter extends FragmentStateAdapter {

	/**
	 * The list is kept by reference, so the caller's later changes alter the page count and the
	 * paths returned.
	 */
	private final ArrayList<String> filePaths;

	public FilterPagerAdapter(FragmentActivity activity, ArrayList<String> filePathList) {
		super(activity);
		Intrinsics.checkParameterIsNotNull(activity, "activity");
		Intrinsics.checkParameterIsNotNull(filePathList, "filePathList");
		this.filePaths = filePathList;
	}

	@Override
	public int getItemCount() {
		// The page count equals the number of paths, so an empty list shows nothing.
		return this.filePaths.size();
	}

	@Override
	public Fragment createFragment(int position) {
		FilterImageFragment.Companion companion = FilterImageFragment.Companion;
		// Position must be between 0 and size-1, or get throws IndexOutOfBoundsException.
		String filePath = this.filePaths.get(position);
		Intrinsics.checkExpressionValueIsNotNull(filePath, "filePathList[position]");
		return companion.newInstance(filePath, position);
	}

}
