/*
 * Serves a fixed vector of prebuilt LinearLayouts as ViewPager pages. instantiateItem colors each
 * page by its index, tags it with that index and adds it to the container, and destroyItem removes
 * it again. The page object handed to the pager is the view itself.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.renlazo.speedboosterplus.filemanager.utils.AdController;

import java.util.Vector;

public class LayoutPagerAdapter extends PagerAdapter implements AdController {

    private Vector<LinearLayout> layouts = null;

    public LayoutPagerAdapter(Context context, Vector<LinearLayout> layouts,
                              int pageWidth, int pageHeight) {

        super();
        this.layouts = layouts;
    }

    @Override
    public int getCount() {
        return layouts.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final LinearLayout curLayout = layouts.get(position);
        // HELP_COLORS is indexed by page position, so it needs at least getCount() entries.
        curLayout.setBackgroundColor(HELP_COLORS[position]);
        curLayout.setTag(position);

        container.addView(curLayout);

        return curLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removal matters because the same layout instance is added again when the page is
        // re-instantiated, and addView throws if the view still has a parent.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as its key.
        return view == ((View) object);
    }


}
