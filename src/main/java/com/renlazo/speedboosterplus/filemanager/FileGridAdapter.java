/*
 * Shows a flat list of file entries as a grid of four cells per row, with one list row per grid
 * row: getCount turns the item count into a row count and getView maps each row to four item
 * indices and binds each cell through bindItem. Folders get a fixed icon chosen by comparing their
 * path with the backup folder setting. Files first show a type icon, then an AsyncTask loads a
 * thumbnail (decoded image, embedded audio art, video frame or package icon) and draws it only
 * while the host FileManagerHomeScreen still reports all three of its checked states as true. The
 * pending task sits in the image view's tag so that rebinding a recycled cell cancels it, and all
 * tasks share one MediaMetadataRetriever.
 */
package com.renlazo.speedboosterplus.filemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.AdController;
import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;
import com.renlazo.speedboosterplus.filemanager.utils.PreferenceStore;
import com.renlazo.speedboosterplus.filemanager.views.CustomImageViewForGridList;

import java.util.Vector;

public class FileGridAdapter extends ArrayAdapter implements AdController {
    /**
     * Entries in grid order; the entry at row r, column c has index r * 4 + c.
     */
    private Vector<FileEntry2> items;
    private Context context;
    /**
     * Size of items taken once in the constructor; the row count and empty-slot checks use this
     * value, not items.size(), so later changes to the vector do not change the grid's size.
     */
    private int itemCount;
    /**
     * Written by getCount and read by getView to recognise the last row, so getCount must have run
     * before rows are bound.
     */
    private int rowCount;
    /**
     * Cell size used to pick the image decode sample size; a quarter of it is the target edge
     * length.
     */
    private int thumbnailSize = 0;
    private PackageManager packageManager = null;
    /**
     * Backup folder path from preferences; both this folder and its parent are drawn with their
     * own icons.
     */
    private String backupFolderPath = "";
    /**
     * One retriever for the whole adapter, so every audio thumbnail task calls setDataSource on
     * the same object.
     */
    private MediaMetadataRetriever metadataRetriever = null;
    private int sdkVersion = 0;

    public FileGridAdapter(Context context, int resource, Vector<FileEntry2> items, int thumbnailSize) {
        super(context, resource);
        this.items = items;
        this.context = context;
        this.itemCount = items.size();
        this.thumbnailSize = thumbnailSize;
        this.packageManager = context.getPackageManager();
        this.backupFolderPath = PreferenceStore.getString("appsBackupFolder", context);
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.metadataRetriever = new MediaMetadataRetriever();
    }

    /**
     * Fills one cell with entry index; when emptySlot is true the cell is blanked instead, which
     * is how indices past the last entry in the final row are handled.
     */
    private void bindItem(final LinearLayout backgroundLayout, final CustomImageViewForGridList customImageViewForGridList, TextView textView, final int index, boolean emptySlot) {
        // A recycled view may still have a thumbnail task running for its previous entry;
        // cancelling it keeps onPostExecute from drawing that old thumbnail over the new entry.
        if (customImageViewForGridList.getTag() != null) {
            ((AsyncTask) customImageViewForGridList.getTag()).cancel(true);
        }
        backgroundLayout.setTag(index);
        // Returns before items is read, because on the last row an empty slot's index can be past
        // the end of the vector.
        if (emptySlot) {
            backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
            customImageViewForGridList.setImage(null, 0, false, false, false, false);
            textView.setText("");
            return;
        }
        // An entry counts as hidden when its trimmed name starts with a dot; the flag goes to
        // every setImage call for this cell.
        final boolean hidden = this.items.get(index).getFile().getName().trim().startsWith(".");
        textView.setText("" + this.items.get(index).getFile().getName());
        if (this.items.get(index).getFile().isDirectory()) {
            int iconId;
            // The parent is the text before the last slash, so with a backup path of
            // /storage/x/Backup the folder /storage/x gets the main folder icon and
            // /storage/x/Backup gets the backup icon.
            if (this.items.get(index).getFile().getAbsolutePath().equals(this.backupFolderPath.substring(0, this.backupFolderPath.lastIndexOf("/")))) {
                iconId = R.drawable.ic_my_app_main_folder;
            } else if (this.items.get(index).getFile().getAbsolutePath().equals(this.backupFolderPath)) {
                iconId = R.drawable.ic_backup_folder;
            } else {
                iconId = R.drawable.folder_icon;
            }
            customImageViewForGridList.setImage(IconLoader.loadBitmap(this.context, iconId), 0, hidden, false, false, false);
            // Selected entries get a coloured background and the view is told to draw its
            // selection state; unselected ones reset both, which matters because views are
            // recycled.
            if (this.items.get(index).isSelected()) {
                backgroundLayout.setBackgroundColor(0xFF00FEFC);
                customImageViewForGridList.setSelectedToDraw(true);
            } else {
                backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
                customImageViewForGridList.setSelectedToDraw(false);
            }
        } else {
            // execute() runs onPreExecute on the calling thread before it returns, so the
            // placeholder icon is set first and the returned task is then stored as the tag for
            // later cancellation.
            customImageViewForGridList.setTag(new AsyncTask<Void, Void, Object[]>() {
                @Override
                protected void onPreExecute() {
                    // Placeholder from the entry's type icon, shown until the thumbnail arrives or
                    // for good if none can be made.
                    customImageViewForGridList.setImage(IconLoader.loadBitmap(FileGridAdapter.this.context, FileUtils.getIconResource(FileGridAdapter.this.items.get(index))), 0, hidden, false, false, false);
                    if (FileGridAdapter.this.items.get(index).isSelected()) {
                        backgroundLayout.setBackgroundColor(0xFF00FEFC);
                        customImageViewForGridList.setSelectedToDraw(true);
                        return;
                    }
                    backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
                    customImageViewForGridList.setSelectedToDraw(false);
                }

                @Override
                protected Object[] doInBackground(Void... params) {
                    return loadThumbnail(params);
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    applyThumbnail(result);
                }

                // Checks the host screen's three states again, since they may have changed while
                // the task ran; if any is false, or the context is not a FileManagerHomeScreen
                // (the cast exception is caught), the placeholder stays. A null bitmap also leaves
                // the placeholder.
                protected void applyThumbnail(Object[] result) {
                    try {
                        if (((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isBackAllowed() && ((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isFolderViewEnabled() && ((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isReadyToExit()) {
                            if (result[0] != null) {
                                String mimeType = FileUtils.getMimeType(FileGridAdapter.this.items.get(index).getFile().getAbsolutePath());
                                // Prefixing with an empty string turns a null MIME type into the
                                // text null, which matches none of the checks and falls through to
                                // the last branch.
                                if (("" + mimeType).toLowerCase().contains("video")) {
                                    customImageViewForGridList.setImage((Bitmap) result[0], (Integer) result[1], hidden, false, true, true);
                                } else {
                                    if (("" + mimeType).toLowerCase().contains("audio")) {
                                        customImageViewForGridList.setImage((Bitmap) result[0], (Integer) result[1], hidden, true, false, true);
                                    } else {
                                        if (("" + mimeType).toLowerCase().contains("application")) {
                                            customImageViewForGridList.setImage((Bitmap) result[0], (Integer) result[1], hidden, false, false, false);
                                        } else {
                                            customImageViewForGridList.setImage((Bitmap) result[0], (Integer) result[1], hidden, false, false, true);
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Returns a two-element array of bitmap (possibly null) and rotation; only the
                // image branch sets a rotation, every other path returns 0.
                protected Object[] loadThumbnail(Void... params) {
                    Bitmap bitmap = null;
                    int rotation = 0;
                    try {
                        String mimeType;
                        // Skips all decoding when the host screen is not in the required state,
                        // giving an empty result.
                        if (!((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isBackAllowed() || !((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isFolderViewEnabled() || !((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isReadyToExit()) {
                            return new Object[]{bitmap, 0};
                        } else if ((mimeType = ("" + FileUtils.getMimeType(FileGridAdapter.this.items.get(index).getFile().getAbsolutePath())).toLowerCase()).contains("image") || mimeType.contains("img_vector_psd")) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A first decode with inJustDecodeBounds reads only the width and
                            // height, so the sample size can be chosen before any pixels are
                            // loaded.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(FileGridAdapter.this.items.get(index).getFile().getAbsolutePath(), options);
                            int maxSide = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
                            // Example: thumbnailSize 400 gives a target of 100; a 4000 x 3000
                            // image gives 4000 / 100 = 40, which the decoder rounds down to a
                            // power of two, 32. An image smaller than the target gives 0, meaning
                            // no scaling; a thumbnailSize below 4 makes the divisor 0, and the
                            // ArithmeticException is caught below, giving no thumbnail.
                            options.inSampleSize = maxSide / (int) (FileGridAdapter.this.thumbnailSize * 0.25f);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeFile(FileGridAdapter.this.items.get(index).getFile().getAbsolutePath(), options);
                            rotation = FileUtils.getImageOrientation(FileGridAdapter.this.items.get(index).getFile(), FileGridAdapter.this.context);
                        } else if (mimeType.contains("audio")) {
                            FileGridAdapter.this.metadataRetriever.setDataSource(FileGridAdapter.this.items.get(index).getFile().getAbsolutePath());
                            try {
                                // When the file has no embedded picture this is null, and the
                                // length access throws; the inner catch leaves bitmap null without
                                // ending the task.
                                byte[] embeddedPicture = FileGridAdapter.this.metadataRetriever.getEmbeddedPicture();
                                bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                            } catch (Exception e) {
                            }
                        } else if (mimeType.contains("video")) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(FileGridAdapter.this.items.get(index).getFile().getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                        } else if (mimeType.contains("application")) {
                            // Reads the package from the archive file itself rather than from
                            // installed apps.
                            PackageInfo packageArchiveInfo = FileGridAdapter.this.packageManager.getPackageArchiveInfo(FileGridAdapter.this.items.get(index).getFile().getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (packageArchiveInfo != null) {
                                ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
                                if (FileGridAdapter.this.sdkVersion >= Build.VERSION_CODES.FROYO) {
                                    // Pointing both source paths at the archive file lets loadIcon
                                    // read the icon from that archive's resources.
                                    applicationInfo.sourceDir = FileGridAdapter.this.items.get(index).getFile().getAbsolutePath();
                                    applicationInfo.publicSourceDir = FileGridAdapter.this.items.get(index).getFile().getAbsolutePath();
                                }
                                Drawable icon = applicationInfo.loadIcon(FileGridAdapter.this.packageManager);
                                if (icon != null) {
                                    bitmap = FileUtils.drawableToBitmap(icon);
                                }
                            }
                        }
                        return new Object[]{bitmap, rotation};
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure still returns whatever bitmap was made so far, with rotation
                        // 0.
                        return new Object[]{bitmap, 0};
                    }
                }
            }.execute());
        }
    }

    // Four items per row.
    @Override
    public int getCount() {
        // Rounds up: 10 items give 10 / 4 = 2 with remainder 2, so 3 rows; 8 items give exactly 2.
        this.rowCount = this.itemCount % 4 == 0 ? this.itemCount / 4 : (this.itemCount / 4) + 1;
        return this.rowCount;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated without a parent only when no recycled view is passed in; a reused view is
            // rebound below.
            view = LayoutInflater.from(this.context).inflate(R.layout.file_m_folder_grid_view, null);
        }
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout1);
        CustomImageViewForGridList customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView1);
        TextView textView = (TextView) view.findViewById(R.id.folderNameTextView1);
        int firstIndex = position * 4;
        // The first cell of a row is never marked empty, since every row holds at least one entry.
        bindItem(linearLayout, customImageViewForGridList, textView, firstIndex, false);
        linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout2);
        customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView2);
        textView = (TextView) view.findViewById(R.id.folderNameTextView2);
        // On the last row the remainder decides how many trailing cells are blank: with 10 items
        // (remainder 2) the last row, position 2, starts at index 8, fills 8 and 9 and blanks
        // cells three and four. A remainder of 0 blanks none.
        boolean emptySlot = position == this.rowCount - 1 && this.itemCount % 4 == 1;
        bindItem(linearLayout, customImageViewForGridList, textView, firstIndex + 1, emptySlot);
        linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout3);
        customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView3);
        textView = (TextView) view.findViewById(R.id.folderNameTextView3);
        emptySlot = position == this.rowCount - 1 && (this.itemCount % 4 == 1 || this.itemCount % 4 == 2);
        bindItem(linearLayout, customImageViewForGridList, textView, firstIndex + 2, emptySlot);
        linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout4);
        customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView4);
        textView = (TextView) view.findViewById(R.id.folderNameTextView4);
        emptySlot = position == this.rowCount - 1 && (this.itemCount % 4 == 1 || this.itemCount % 4 == 2 || this.itemCount % 4 == 3);
        bindItem(linearLayout, customImageViewForGridList, textView, firstIndex + 3, emptySlot);
        return view;
    }
}
