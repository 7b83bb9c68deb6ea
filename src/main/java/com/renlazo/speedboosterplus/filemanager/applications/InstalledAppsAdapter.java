package com.renlazo.speedboosterplus.filemanager.applications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.AppEntry;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;

import java.util.Vector;

/**
 * One row per installed app: its icon, its label, its APK size (the entry's sort value) and a
 * check box tied to the entry's selected flag. Selection mode is on while the list stands still
 * after a load, and then a row keeps the icon it shows until the app's own icon is loaded; while
 * scrolling it is off, and a row shows the generic archive icon first, as AppGridAdapter does with
 * its app icons.
 */
public class InstalledAppsAdapter extends ArrayAdapter<AppEntry> {

    private int resource = 0;
    private PackageManager packageManager = null;
    private boolean selectionMode = false;

    public InstalledAppsAdapter(Context context, int resource, Vector<AppEntry> apps) {
        super(context, resource, apps);
        this.resource = resource;
        this.packageManager = context.getPackageManager();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final AppEntry entry = getItem(position);
        final ApplicationInfo appInfo = entry.getAppInfo();
        final ImageView icon = (ImageView) convertView.findViewById(R.id.appIcon);
        TextView name = (TextView) convertView.findViewById(R.id.appName);
        TextView size = (TextView) convertView.findViewById(R.id.appSize);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxApps);

        name.setText(packageManager.getApplicationLabel(appInfo));
        size.setText(FileUtils.formatSize(entry.getSortValue()));
        size.setVisibility(View.VISIBLE);

        // A recycled row cancels the icon task of the app it showed before.
        if (convertView.getTag() != null) {
            ((AsyncTask) convertView.getTag()).cancel(true);
        }
        if (!selectionMode) {
            icon.setImageBitmap(IconLoader.loadBitmap(getContext(), R.drawable.icon_apk));
        }
        AsyncTask<Void, Void, Bitmap> loadIconTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Drawable drawable = appInfo.loadIcon(packageManager);
                return drawable == null ? null : FileUtils.drawableToBitmap(drawable);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    icon.setImageBitmap(bitmap);
                }
            }
        };
        convertView.setTag(loadIconTask.execute());

        // The listener is cleared first so that setChecked does not write to the entry the row
        // showed before.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(entry.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                entry.setSelected(isChecked);
            }
        });
        return convertView;
    }
}
