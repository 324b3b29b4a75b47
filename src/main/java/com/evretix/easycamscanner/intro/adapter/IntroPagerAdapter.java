/*
 * Gives a ViewPager2 a fixed set of six intro pages, building each page's fragment from its
 * position, 0 to 5, through IntroSlideFragment.
 */
package com.evretix.easycamscanner.intro.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evretix.easycamscanner.intro.fragment.IntroSlideFragment;

public final class IntroPagerAdapter extends FragmentStateAdapter {
    @Override
    public int getItemCount() {
        return 6;
    }

    public IntroPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        return IntroSlideFragment.Companion.newInstance(position);
    }
}
