/*
 * Backs a ViewPager with a fixed list of prebuilt views. instantiateItem attaches the view at a
 * position to the container and returns that same view as the page key, so isViewFromObject can
 * match by identity and destroyItem can detach it.
 */
package com.renlazo.speedboosterplus.filemanager.applications;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.Vector;

/**
 * Pages the given views in their order; page n is pages[n].
 */
public class TabPagerAdapter extends PagerAdapter {

    /**
     * Views are never recreated, so a detached page is added again as is.
     */
    private Vector<View> pages = null;

    public TabPagerAdapter(Vector<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
