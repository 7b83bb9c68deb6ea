/*
 * Builds a horizontal row of equal-width text tabs from a label table and routes each tap to the
 * subclass's setSelectedTabOnPager with that tab's index. setSelectedTab repaints the whole strip
 * so that only the given tab has the selected state and background.
 */
package com.renlazo.speedboosterplus.filemanager.applications;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;

/**
 * The app manager's strip of three tabs, in the pager's order: installed apps (0), backups (1),
 * APK files (2). A tap asks the owner to show that page through setSelectedTabOnPager;
 * setSelectedTab only marks a tab. Tab 0 is marked at start.
 */
public abstract class TabSelector extends LinearLayout {

    /**
     * A label's index here is the number passed to setSelectedTabOnPager and setSelectedTab, and
     * the table's length sizes the tabs array.
     */
    private static final int[] LABELS = {
            R.string.app_manager_tab_installed,
            R.string.app_manager_tab_backups,
            R.string.app_manager_tab_apk_files
    };

    private TextView[] tabs = new TextView[LABELS.length];

    public TabSelector(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        int padding = FileUtils.dpToPx(context, 12);
        for (int i = 0; i < LABELS.length; i++) {
            // A final copy of the loop index is captured so that each listener reports its own
            // tab.
            final int tabNum = i;
            TextView tab = new TextView(context);
            tab.setText(LABELS[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, padding, 0, padding);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedTabOnPager(tabNum);
                }
            });
            // Width 0 with weight 1 splits the strip's width equally among the tabs.
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            tabs[i] = tab;
        }
        setSelectedTab(0);
    }

    /**
     * An index outside 0 to 2, such as -1, leaves every tab unselected with the plain background.
     */
    public void setSelectedTab(int tabNum) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == tabNum);
            tabs[i].setTextColor(getResources().getColor(R.color.app_manager_tab_text));
            tabs[i].setBackgroundColor(getResources().getColor(
                    i == tabNum ? R.color.app_manager_tab_selected : R.color.app_manager_tab));
        }
    }

    protected abstract void setSelectedTabOnPager(int tabNum);
}
