/*
 * Lists app entries from an AppDataParser list in shuffled order. It inflates one layout per row
 * to show each app's name, rating, description, decoded icon and a download button image. Counts
 * and rows come from the apps list, not from the ArrayAdapter's own storage, which the constructor
 * leaves empty.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;

import java.util.ArrayList;
import java.util.Collections;

public class StoreAppAdapter extends ArrayAdapter {

    private Context context = null;
    private ArrayList<AppDataParser.AppDataEntry> apps = null;
    /**
     * Built once in the constructor and returned as the row view at the spacer position, so the
     * same view object is handed out on each such bind.
     */
    private RelativeLayout spacerView = null;

    public StoreAppAdapter(Context context, int resource,
                           ArrayList<AppDataParser.AppDataEntry> apps) {
        super(context, resource);
        this.context = context;
        spacerView = new RelativeLayout(context);
        this.apps = apps;
        // Shuffles the caller's list in place, since apps is the same object the caller passed.
        Collections.shuffle(this.apps);
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Any recycled view that is a RelativeLayout, which includes the spacer, is replaced by a
        // fresh inflation so that the id lookups below find their views.
        if (convertView == null || convertView instanceof RelativeLayout) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.file_m_single_app_store_layout, null);


        }

        // Position 5 shows an empty placeholder instead of an app entry
        if (position == 5)
            return spacerView;


        TextView label = (TextView) convertView.findViewById(R.id.storeAppName);
        TextView rating = (TextView) convertView.findViewById(R.id.storeAppRating);
        TextView desc = (TextView) convertView.findViewById(R.id.storeAppDescription);
        ImageView icon = (ImageView) convertView.findViewById(R.id.storeAppIc);
        ImageView downloadIcon = (ImageView) convertView.findViewById(R.id.storeAppDownloadIc);

        final AppDataParser.AppDataEntry curApp = apps.get(position);

        String labelStr = curApp.getName();
        String ratingStr = curApp.getRating();
        String descStr = curApp.getDescription();

        // The icon is decoded and the download image loaded on the UI thread on each bind, with no
        // caching in this adapter.
        Bitmap iconBitmap = FileUtils.decodeIconBitmap(curApp.getIcon(), getContext().getResources());
        Bitmap downloadIcBitmap = IconLoader.loadBitmap(getContext(),
                R.drawable.store_download_btn);


        label.setText(labelStr);
        rating.setText(ratingStr);
        desc.setText(descStr);
        icon.setImageBitmap(iconBitmap);

        downloadIcon.setImageBitmap(downloadIcBitmap);

        return convertView;
    }


}
