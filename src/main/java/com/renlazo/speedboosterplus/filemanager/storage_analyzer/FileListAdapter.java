package com.renlazo.speedboosterplus.filemanager.storage_analyzer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.FileEntry2;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;

import java.util.Locale;
import java.util.Vector;

/**
 * The storage analyzer's rows: icon, name, size and the entry's share of the folder, as text and
 * as a bar, and a check box showing the entry's selection. The check box's tag is the row
 * position, which the activity reads back as an index into its items.
 */
public class FileListAdapter extends ArrayAdapter<FileEntry2> {

    private final int resource;
    private final int screenWidth;
    private final long folderSize;

    public FileListAdapter(Context context, int resource, Vector<FileEntry2> items, int screenWidth, long folderSize) {
        super(context, resource, items);
        this.resource = resource;
        this.screenWidth = screenWidth;
        this.folderSize = folderSize;
    }

    /**
     * The activity turns this on when the selection changes as a whole (starting or leaving it,
     * selecting by kind, after a delete) and off when the list scrolls. Turning it on draws the
     * rows again, so every check box shows its entry's flag.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (selectionMode) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        FileEntry2 item = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.storageDisplayIcon);
        if (item.getFile().isDirectory()) {
            icon.setImageResource(R.drawable.folder_icon);
        } else {
            icon.setImageBitmap(IconLoader.loadBitmap(getContext(), FileUtils.getIconResource(item)));
        }
        ((TextView) convertView.findViewById(R.id.storageDisplayName)).setText(item.getFile().getName());

        float share = folderSize > 0 ? (float) item.getSize() / folderSize : 0f;
        ((TextView) convertView.findViewById(R.id.storageDisplaySize)).setText(FileUtils.formatSize(item.getSize())
                + String.format(Locale.US, "  (%.1f%%)", share * 100));
        // A whole folder's share fills half the screen width.
        View bar = convertView.findViewById(R.id.storageDisplayShareBar);
        bar.getLayoutParams().width = (int) (screenWidth / 2 * share);
        bar.requestLayout();

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxStorageDsplay);
        checkBox.setTag(position);
        checkBox.setChecked(item.isSelected());
        return convertView;
    }
}
