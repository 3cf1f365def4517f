/*
 * Supplies one SlideableAdsFragment per slide ad to a ViewPager, wiring each fragment back to the
 * owning GameListAdapter with a page index counting from 1. The ad list is kept by reference, so
 * getCount follows any changes the owner makes to it.
 */
package com.valsalor.gamelibrary;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.valsalor.gamelibrary.ads.SlideAdInfo;

import java.util.List;

public class SlideAdsPagerAdapter extends FragmentStatePagerAdapter {
    private List<SlideAdInfo> slideAds;
    private GameListAdapter adapter;

    public SlideAdsPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull GameListAdapter adapter, @NonNull List<SlideAdInfo> slideAds) {
        super(fragmentManager);

        this.slideAds = slideAds;
        this.adapter = adapter;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return new SlideableAdsFragment().setAdInfo(slideAds.get(position)).setAdapter(adapter).setPageIndex(position + 1);
    }

    @Override
    public int getCount() {
        return slideAds.size();
    }
}
