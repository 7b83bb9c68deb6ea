package com.renlazo.speedboosterplus.filemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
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

/**
 * Grid of files drawn as list rows of four cells. Each thumbnail loads in an AsyncTask kept in its
 * image view's tag, so a recycled cell can cancel the load for its previous item.
 */
public class FileGridAdapter extends ArrayAdapter implements AdController {
    private Vector<FileEntry2> items;
    private Context context;
    private int itemCount;
    private int rowCount;
    private int thumbnailSize = 0;
    private PackageManager packageManager = null;
    private String backupFolderPath = "";
    private MediaMetadataRetriever metadataRetriever = null;
    private int sdkVersion = 0;

    public FileGridAdapter(Context context, int resource, Vector<FileEntry2> items, int thumbnailSize) {
        super(context, resource);
        this.items = items;
        this.context = context;
        // Taken once. Items added to or removed from the vector later do not change getCount()
        // until a new adapter is built.
        this.itemCount = items.size();
        this.thumbnailSize = thumbnailSize;
        this.packageManager = context.getPackageManager();
        // Directories equal to this path or to its parent get their own icons in bindItem.
        this.backupFolderPath = PreferenceStore.getString("appsBackupFolder", context);
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.metadataRetriever = new MediaMetadataRetriever();
    }

    /**
     * Fills one cell. Cancelling the old task first keeps its onPostExecute from painting another
     * item's thumbnail into this recycled cell.
     */
    private void bindItem(final LinearLayout backgroundLayout, final CustomImageViewForGridList customImageViewForGridList, TextView textView, final int index, boolean emptySlot) {
        if (customImageViewForGridList.getTag() != null) {
            ((AsyncTask) customImageViewForGridList.getTag()).cancel(true);
        }
        // The tag holds the absolute item index, not the row position.
        backgroundLayout.setTag(Integer.valueOf(index));
        // Padding cells of the last row are cleared, since a recycled view may still show an
        // earlier item.
        if (emptySlot) {
            backgroundLayout.setBackgroundColor(0);
            customImageViewForGridList.setImage(null, 0, false, false, false, false);
            textView.setText("");
            return;
        }
        // Names beginning with "." after trimming pass this flag to every setImage call for the
        // cell.
        final boolean startsWith = ((FileEntry2) this.items.get(index)).getFile().getName().trim().startsWith(".");
        textView.setText("" + ((FileEntry2) this.items.get(index)).getFile().getName());
        if (((FileEntry2) this.items.get(index)).getFile().isDirectory()) {
            int i2;
            Context context;
            // This is the parent of the backup folder, so "/a/b/Backup" gives "/a/b". The path
            // needs at least one "/"; with none, lastIndexOf returns -1 and substring throws.
            if (((FileEntry2) this.items.get(index)).getFile().getAbsolutePath().equals(this.backupFolderPath.substring(0, this.backupFolderPath.lastIndexOf("/")))) {
                context = this.context;
                i2 = R.drawable.ic_my_app_main_folder;
            } else if (((FileEntry2) this.items.get(index)).getFile().getAbsolutePath().equals(this.backupFolderPath)) {
                context = this.context;
                i2 = R.drawable.ic_backup_folder;
            } else {
                context = this.context;
                i2 = R.drawable.folder_icon;
            }
            customImageViewForGridList.setImage(IconLoader.loadBitmap(context, i2), 0, startsWith, false, false, false);
            // Selection is set both ways every time because the view is reused.
            if (((FileEntry2) this.items.get(index)).isSelected()) {
                backgroundLayout.setBackgroundColor(-16711940);
                customImageViewForGridList.setSelectedToDraw(true);
            } else {
                backgroundLayout.setBackgroundColor(0);
                customImageViewForGridList.setSelectedToDraw(false);
            }
        } else {
            // onPreExecute runs on the UI thread and shows the type icon at once; a thumbnail, if
            // one loads, replaces it later.
            customImageViewForGridList.setTag(new AsyncTask<Void, Void, Object[]>() {
                @Override
                protected void onPreExecute() {
                    customImageViewForGridList.setImage(IconLoader.loadBitmap(FileGridAdapter.this.context, FileUtils.getIconResource((FileEntry2) FileGridAdapter.this.items.get(index))), 0, startsWith, false, false, false);
                    if (((FileEntry2) FileGridAdapter.this.items.get(index)).isSelected()) {
                        backgroundLayout.setBackgroundColor(-16711940);
                        customImageViewForGridList.setSelectedToDraw(true);
                        return;
                    }
                    backgroundLayout.setBackgroundColor(0);
                    customImageViewForGridList.setSelectedToDraw(false);
                }

                @Override
                protected Object[] doInBackground(Void... voidArr) {
                    return loadThumbnail(voidArr);
                }

                @Override
                protected void onPostExecute(Object[] objArr) {
                    applyThumbnail(objArr);
                }

                protected void applyThumbnail(Object[] objArr) {
                    try {
                        // A result is applied only while the home screen still reports all three
                        // states; otherwise it is dropped. The context must be
                        // FileManagerHomeScreen, and a failed cast lands in the catch. A null
                        // bitmap leaves the type icon in place.
                        if (((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isBackAllowed() && ((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isFolderViewEnabled() && ((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isReadyToExit()) {
                            if (objArr[0] != null) {
                                String mimeType = FileUtils.getMimeType(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath());
                                CharSequence charSequence = "";
                                // Building the string this way turns a null MIME type into "null"
                                // instead of throwing. Video, audio, application and other types
                                // each pass a different set of the three trailing flags.
                                if ((new StringBuilder(String.valueOf(charSequence)).append(mimeType).append(charSequence).toString().toLowerCase()).contains("video")) {
                                    customImageViewForGridList.setImage((Bitmap) objArr[0], (Integer) objArr[1], startsWith, false, true, true);
                                } else {
                                    if ((new StringBuilder(String.valueOf(charSequence)).append(mimeType).append(charSequence).toString().toLowerCase()).contains("audio")) {
                                        customImageViewForGridList.setImage((Bitmap) objArr[0], (Integer) objArr[1], startsWith, true, false, true);
                                    } else {
                                        if ((new StringBuilder(String.valueOf(charSequence)).append(mimeType).append(charSequence).toString().toLowerCase()).contains("application")) {
                                            customImageViewForGridList.setImage((Bitmap) objArr[0], (Integer) objArr[1], startsWith, false, false, false);
                                        } else {
                                            customImageViewForGridList.setImage((Bitmap) objArr[0], (Integer) objArr[1], startsWith, false, false, true);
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

                protected Object[] loadThumbnail(Void... voidArr) {
                    Bitmap bitmap = null;
                    int rotation = 0;
                    try {
                        String mimeType;
                        // Same gate as in applyThumbnail, checked before any decoding work.
                        if (!((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isBackAllowed() || !((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isFolderViewEnabled() || !((FileManagerHomeScreen) FileGridAdapter.this.getContext()).isReadyToExit()) {
                            return new Object[]{bitmap, Integer.valueOf(0)};
                        } else if ((mimeType = ("" + FileUtils.getMimeType(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath())).toLowerCase()).contains("image") || mimeType.contains("img_vector_psd")) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bounds-only pass: reads outWidth and outHeight without allocating
                            // pixels.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath(), options);
                            int maxSide = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
                            // Samples the longer side down to about a quarter of thumbnailSize. A
                            // 4000 px side with thumbnailSize 400 gives 4000 / 100 = 40, which the
                            // decoder rounds down to a power of two, 32. A thumbnailSize below 4
                            // divides by zero and ends in the outer catch with no bitmap.
                            options.inSampleSize = maxSide / (int) (FileGridAdapter.this.thumbnailSize * 0.25f);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeFile(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath(), options);
                            // The rotation travels with the bitmap in the result array and is
                            // handed to setImage.
                            rotation = FileUtils.getImageOrientation(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile(), FileGridAdapter.this.context);
                        } else if (mimeType.contains("audio")) {
                            FileGridAdapter.this.metadataRetriever.setDataSource(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath());
                            try {
                                // Files without embedded art give null here. The .length access
                                // then throws into the empty catch and the bitmap stays null.
                                byte[] embeddedPicture = FileGridAdapter.this.metadataRetriever.getEmbeddedPicture();
                                bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                            } catch (Exception e) {
                            }
                        } else if (mimeType.contains("video")) {
                            bitmap = ThumbnailUtils.createVideoThumbnail(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath(), 1);
                        } else if (mimeType.contains("application")) {
                            PackageInfo packageArchiveInfo = FileGridAdapter.this.packageManager.getPackageArchiveInfo(((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath(), 1);
                            if (packageArchiveInfo != null) {
                                ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
                                // loadIcon reads resources from these paths, so they are pointed
                                // at the archive file itself.
                                if (FileGridAdapter.this.sdkVersion >= 8) {
                                    applicationInfo.sourceDir = ((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath();
                                    applicationInfo.publicSourceDir = ((FileEntry2) FileGridAdapter.this.items.get(index)).getFile().getAbsolutePath();
                                }
                                Drawable loadIcon = applicationInfo.loadIcon(FileGridAdapter.this.packageManager);
                                if (loadIcon != null) {
                                    bitmap = FileUtils.drawableToBitmap(loadIcon);
                                }
                            }
                        }
                        // The result is always {Bitmap or null, Integer rotation}.
                        return new Object[]{bitmap, Integer.valueOf(rotation)};
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // Keeps any bitmap already decoded but resets rotation to 0.
                        return new Object[]{bitmap, Integer.valueOf(0)};
                    }
                }
            }.execute(new Void[0]));
        }
    }

    // Four items per row.
    @Override
    public int getCount() {
        // Rounds up, so 10 items give 3 rows and 8 give 2. rowCount is cached here and read by
        // getView to spot the last row.
        this.rowCount = this.itemCount % 4 == 0 ? this.itemCount / 4 : (this.itemCount / 4) + 1;
        return this.rowCount;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.file_m_folder_grid_view, null);
        }
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout1);
        CustomImageViewForGridList customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView1);
        TextView textView = (TextView) view.findViewById(R.id.folderNameTextView1);
        // Cell k of a row shows item position * 4 + k. The first cell always holds a real item,
        // since a row exists only when it has at least one.
        int firstIndex = position * 4;
        bindItem(linearLayout, customImageViewForGridList, textView, firstIndex, false);
        linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout2);
        customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView2);
        textView = (TextView) view.findViewById(R.id.folderNameTextView2);
        // On the last row, a remainder of 1 empties cells 2 to 4, a remainder of 2 empties cells 3
        // and 4, and 3 empties cell 4. With 10 items the third row shows items 8 and 9 and two
        // blank cells.
        boolean emptySlot = position == this.rowCount - 1 && this.itemCount % 4 == 1;
        bindItem(linearLayout, customImageViewForGridList, textView, firstIndex + 1, emptySlot);
        linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout3);
        customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView3);
        TextView textView2 = (TextView) view.findViewById(R.id.folderNameTextView3);
        emptySlot = position == this.rowCount - 1 && (this.itemCount % 4 == 1 || this.itemCount % 4 == 2);
        bindItem(linearLayout, customImageViewForGridList, textView2, firstIndex + 2, emptySlot);
        linearLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout4);
        customImageViewForGridList = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView4);
        TextView textView3 = (TextView) view.findViewById(R.id.folderNameTextView4);
        emptySlot = position == this.rowCount - 1 && (this.itemCount % 4 == 1 || this.itemCount % 4 == 2 || this.itemCount % 4 == 3);
        bindItem(linearLayout, customImageViewForGridList, textView3, firstIndex + 3, emptySlot);
        return view;
    }
}
