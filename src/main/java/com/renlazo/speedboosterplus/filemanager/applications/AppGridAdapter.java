/*
 * Lays entries out four per list row: getCount returns the number of rows, and getView binds four
 * cells to entries position*4 through position*4+3, blanking cells past the last entry. Each cell
 * goes through bindItem, which cancels that cell's previous icon task, shows folders with a fixed
 * icon and loads an APK's own icon in the background. A tap opens the file through a FileProvider
 * URI, or in selection mode toggles the entry's selected flag and highlight. A long press turns
 * selection mode on, toggles the entry, then calls the subclass's onSelectionChanged.
 */
package com.renlazo.speedboosterplus.filemanager.applications;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.FileEntry2;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;
import com.renlazo.speedboosterplus.filemanager.views.CustomImageViewForGridList;

import java.io.File;
import java.util.Vector;

abstract public class AppGridAdapter extends ArrayAdapter<FileEntry2> implements AdController {

    /**
     * Captured in the constructor, so later changes to files do not change the row count.
     */
    private int itemCount = 0;
    /**
     * Written by getCount and read by getView to find the last row, so getView depends on getCount
     * having run first.
     */
    private int rowCount = 0;
    private Vector<FileEntry2> files = null;
    private PackageManager packageManager = null;
    private boolean selectionMode = false;
    /**
     * When true, onPreExecute skips the generic APK icon, so the cell keeps its previous image
     * until the loaded icon arrives.
     */
    private boolean useAppIcons = false;
    private int sdkVersion = 0;

    public AppGridAdapter(Context context, int resource, Vector<FileEntry2> files) {

        super(context, resource, files);

        this.itemCount = files.size();
        this.files = files;
        this.packageManager = context.getPackageManager();
        this.sdkVersion = Build.VERSION.SDK_INT;

    }

    /**
     * Binds one cell to files[position]. With blank set, the cell lies past the last entry: it
     * is blanked, files is not read, and clicks are ignored.
     */
    private void bindItem(final LinearLayout bgColorLayout, final CustomImageViewForGridList imageView, TextView nameTextView, final int position, boolean blank) {

        // Each of the four cells keeps its own task in its image view's tag, so rebinding a
        // recycled row cancels the load for the same cell slot.
        if (imageView.getTag() != null) {
            ((AsyncTask) (imageView.getTag())).cancel(true);
        }

        bgColorLayout.setTag(position);

        final boolean isHiddenFile;

        // A blank cell has its image, text and background cleared, but still gets the position tag
        // and listeners, which itemClickable below turns into no-ops.
        if (blank) {

            bgColorLayout.setBackgroundColor(Color.TRANSPARENT);

            imageView.setImage(null, 0, false, false, false, false);

            nameTextView.setText("");

        } else {

            isHiddenFile = files.get(position).getFile().getName().trim().startsWith(".");
            nameTextView.setText("" + files.get(position).getFile().getName());

            // Folders get the unknown-file icon synchronously and no background task.
            if (files.get(position).getFile().isDirectory()) {

                imageView.setImage(IconLoader.loadBitmap(getContext(), R.drawable.unknown_file_icon), 0, isHiddenFile,
                        false, false, false);

                if (files.get(position).isSelected()) {

                    bgColorLayout.setBackgroundColor(0xff00fefc);

                    imageView.setSelectedToDraw(true);

                } else {

                    bgColorLayout.setBackgroundColor(Color.TRANSPARENT);

                    imageView.setSelectedToDraw(false);

                }

            } else {

                AsyncTask<Void, Void, Bitmap> loadThumbnailTask = new AsyncTask<Void, Void, Bitmap>() {

                    // Runs on the background thread; it returns null when the file is not a
                    // parsable APK or has no icon drawable, and showIcon then leaves the current
                    // image.
                    protected Bitmap loadAppIcon(Void... params) {

                        Bitmap bitmap = null;
                        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(files.get(position).getFile().getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                        if (packageInfo != null) {

                            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

                            // Pointing both source paths at the archive lets loadIcon read the
                            // icon from this uninstalled file.
                            if (sdkVersion >= Build.VERSION_CODES.FROYO) {

                                applicationInfo.sourceDir = files.get(position).getFile().getAbsolutePath();
                                applicationInfo.publicSourceDir = files.get(position).getFile().getAbsolutePath();

                            }

                            Drawable drawable = applicationInfo.loadIcon(packageManager);

                            if (drawable != null) {

                                bitmap = FileUtils.drawableToBitmap(drawable);

                            }

                        }

                        return bitmap;

                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {

                        return loadAppIcon(params);

                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {

                        showIcon(bitmap);

                    }

                    protected void showIcon(Bitmap bitmap) {

                        if (bitmap != null) {

                            imageView.setImage(bitmap, 0, isHiddenFile, false, false, false);

                        }

                    }

                    @Override
                    protected void onPreExecute() {

                        // Runs on the UI thread inside execute(), so the highlight is set before
                        // bindItem returns.
                        if (!isUseAppIcons()) {

                            imageView.setImage(IconLoader.loadBitmap(getContext(), R.drawable.icon_apk), 0, isHiddenFile,
                                    false, false, false);

                        }

                        if (files.get(position).isSelected()) {

                            bgColorLayout.setBackgroundColor(0xff00fefc);

                            imageView.setSelectedToDraw(true);

                        } else {

                            bgColorLayout.setBackgroundColor(Color.TRANSPARENT);

                            imageView.setSelectedToDraw(false);

                        }

                    }

                };

                imageView.setTag(loadThumbnailTask.execute());

            }

        }

        // Captured as final for the listeners; a blank cell ignores both taps and long presses.
        final boolean itemClickable = !blank;

        bgColorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (itemClickable) {

                    onItemClicked(position, bgColorLayout, imageView);

                }

            }

        });

        bgColorLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                if (itemClickable) {

                    // Selection mode is set before onItemClicked so the pressed entry is toggled
                    // rather than opened, and onSelectionChanged sees the flag already changed.
                    setSelectionMode(true);
                    onItemClicked(position, bgColorLayout, imageView);
                    onSelectionChanged();

                }

                // Returning true consumes the long press, blank cells included, so no ordinary
                // click follows it.
                return true;

            }

        });

    }

    private void openFile(File file) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a provider declared by the app; the receiving app gets a
        // content URI, not a file path.
        Uri uri = FileProvider.getUriForFile(getContext(), "com.renlazo.speedboosterplus.com.renlazo.speedboosterplus.provider", file);

        intent.setData(uri);
        // No MIME type is set, so resolution relies on the type the provider reports for the URI;
        // the grant flags let the receiver read and write it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            // When no installed app handles the intent, a toast says so instead of the exception
            // escaping.
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_handler_for_this_file), Toast.LENGTH_LONG).show();
        }

    }

    abstract protected void onSelectionChanged();

    protected void onItemClicked(int position, LinearLayout bgColorLayout, CustomImageViewForGridList imageView) {

        if (!isSelectionMode()) {

            openFile(files.get(position).getFile());

        } else {

            // The flag and highlight change in place with no adapter refresh, so other cells stay
            // as drawn.
            if (files.get(position).isSelected()) {

                files.get(position).setSelected(false);

                imageView.setSelectedToDraw(false);
                bgColorLayout.setBackgroundColor(Color.TRANSPARENT);

            } else {

                files.get(position).setSelected(true);

                imageView.setSelectedToDraw(true);
                bgColorLayout.setBackgroundColor(0xff00fefc);

            }

        }

    }

    /**
     * Changing the mode redraws nothing; highlights stay until their cells are rebound or clicked.
     */
    public void setSelectionMode(boolean selectionMode) {

        this.selectionMode = selectionMode;

    }

    public void setUseAppIcons(boolean useAppIcons) {

        this.useAppIcons = useAppIcons;

    }

    public boolean isSelectionMode() {

        return selectionMode;

    }

    public boolean isUseAppIcons() {

        return useAppIcons;

    }

    @Override
    public int getCount() {

        // Row count is itemCount / 4 rounded up: 8 entries give 2 rows, 10 give 3, and 0 give 0.
        if (itemCount % 4 == 0) {

            rowCount = itemCount / 4;

        } else {

            rowCount = (itemCount / 4) + 1;

        }

        return rowCount;

    }

    public View getView(final int position, View view, ViewGroup parent) {

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.file_m_folder_grid_view, null);

        }

        LinearLayout bgColorLayout1 = (LinearLayout) view.findViewById(R.id.bgColorLayout1);
        CustomImageViewForGridList imageView1 = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView1);
        TextView nameTextView1 = (TextView) view.findViewById(R.id.folderNameTextView1);
        // First entry of this row, e.g. row 2 starts at entry 8.
        int pos = position * 4;

        bindItem(bgColorLayout1, imageView1, nameTextView1, pos, false);

        LinearLayout bgColorLayout2 = (LinearLayout) view.findViewById(R.id.bgColorLayout2);
        CustomImageViewForGridList imageView2 = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView2);
        TextView nameTextView2 = (TextView) view.findViewById(R.id.folderNameTextView2);
        // In the last row the remainder picks the blank cells: remainder 1 blanks cells 2–4, 2
        // blanks cells 3–4, 3 blanks cell 4, and 0 blanks none; with 10 entries, row 2 shows
        // entries 8 and 9 and blanks 10 and 11.
        bindItem(bgColorLayout2, imageView2, nameTextView2, pos + 1, ((position == (rowCount - 1)) && (itemCount % 4 == 1)));

        LinearLayout bgColorLayout3 = (LinearLayout) view.findViewById(R.id.bgColorLayout3);
        CustomImageViewForGridList imageView3 = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView3);
        TextView nameTextView3 = (TextView) view.findViewById(R.id.folderNameTextView3);
        bindItem(bgColorLayout3, imageView3, nameTextView3, pos + 2, ((position == (rowCount - 1)) && (itemCount % 4 == 1 || itemCount % 4 == 2)));

        LinearLayout bgColorLayout4 = (LinearLayout) view.findViewById(R.id.bgColorLayout4);
        CustomImageViewForGridList imageView4 = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView4);
        TextView nameTextView4 = (TextView) view.findViewById(R.id.folderNameTextView4);
        bindItem(bgColorLayout4, imageView4, nameTextView4, pos + 3, ((position == (rowCount - 1)) && (itemCount % 4 == 1 || itemCount % 4 == 2 || itemCount % 4 == 3)));

        return view;

    }

}
