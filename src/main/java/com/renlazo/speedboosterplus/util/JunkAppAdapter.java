package com.renlazo.speedboosterplus.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;

import java.util.ArrayList;

/**
 * The apps of the cleaning screens, one row each with the app's icon and name. In the cleaning
 * mode a row also shows the junk size and a check box bound to the entry's selection; in the
 * app-list mode it shows the app alone.
 */
public class JunkAppAdapter extends BaseAdapter {

    private final Context context;
    private final boolean appsOnly;
    private final boolean selectable;
    private ArrayList<JunkAppInfo> items = new ArrayList<>();

    public JunkAppAdapter(Context context) {
        this(context, false, true);
    }

    /**
     * appsOnly leaves out the size, selectable adds the check box.
     */
    public JunkAppAdapter(Context context, boolean appsOnly, boolean selectable) {
        this.context = context;
        this.appsOnly = appsOnly;
        this.selectable = selectable;
    }

    /**
     * The scans call this from their background threads, so the list is swapped on the UI thread.
     */
    public void setItems(final ArrayList<JunkAppInfo> items) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JunkAppAdapter.this.items = items;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Called after a row's check box changes the selection, with the selected bytes in all.
     */
    public void onSelectionChanged(long size) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.junk_app_list_item, parent, false);
        }
        final JunkAppInfo item = items.get(position);
        ((ImageView) row.findViewById(R.id.junk_app_icon)).setImageDrawable(AppUiHelper.getAppIcon(context, item.getPackageName()));
        ((TextView) row.findViewById(R.id.junk_app_name)).setText(item.getAppName());
        TextView sizeText = (TextView) row.findViewById(R.id.junk_app_size);
        sizeText.setVisibility(appsOnly ? View.GONE : View.VISIBLE);
        sizeText.setText(FileUtils.formatSize(item.getSize()));
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.junk_app_check);
        checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        // A recycled row must not report to its old entry while it is rebound.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                long selectedSize = 0;
                for (JunkAppInfo info : items) {
                    if (info.isSelected()) {
                        selectedSize += info.getSize();
                    }
                }
                onSelectionChanged(selectedSize);
            }
        });
        return row;
    }
}
