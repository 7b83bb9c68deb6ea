/*
 * Binds a Vector of FileEntry2 to list rows that show an icon, the name and the last-modified
 * time. The Vector is read directly, so getCount follows its size while the ArrayAdapter's own
 * item list stays empty. Directories get an icon at once, with separate icons for the apps backup
 * folder and its parent. For other files getView starts an AsyncTask: it first draws a generic
 * type icon, then builds a thumbnail off the UI thread and swaps it in. Building and showing the
 * thumbnail both need three checks on the hosting FileManagerHomeScreen to pass, so the Context
 * must be that activity; when the checks fail, or the cast or any other step throws, the type icon
 * stays.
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

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class FileListAdapter extends ArrayAdapter implements AdController {

    /**
     * The entries shown, indexed directly by getView's position; getCount reports this Vector's
     * current size.
     */
    private Vector<FileEntry2> files;
    private Context context;
    /**
     * Target thumbnail size from the caller; loadThumbnail divides image dimensions by a quarter
     * of it, truncated to an int, to get the sample size.
     */
    private int thumbnailSize = 0;
    private PackageManager packageManager = null;
    /**
     * Read from the "appsBackupFolder" preference; getView compares directory paths with it and
     * with its part before the last "/".
     */
    private String backupFolder = "";
    private int sdkVersion = 0;
    /**
     * One retriever is created here and reused for every audio thumbnail load this adapter starts.
     */
    private MediaMetadataRetriever metadataRetriever = null;

    public FileListAdapter(Context context, int textViewResourceId, Vector<FileEntry2> files, int thumbNailSize) {
        super(context, textViewResourceId);

        this.files = files;
        this.context = context;
        this.thumbnailSize = thumbNailSize;
        this.packageManager = context.getPackageManager();
        this.backupFolder = PreferenceStore.getString("appsBackupFolder", context);
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.metadataRetriever = new MediaMetadataRetriever();

    }

    /**
     * SimpleDateFormat uses the default locale and time zone; java.sql.Date serves only as a
     * java.util.Date holding the millisecond time.
     */
    private String formatDate(long miliSecondTime, String dateFormat) {

        Date date = new Date(miliSecondTime);
        String dateString = "" + new SimpleDateFormat(dateFormat).format(date);

        return dateString;

    }

    public int getCount() {

        return files.size();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so a layout is inflated only when ListView offers none, and each
        // widget below is set again for the current position.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.file_m_folder_list_view, null);

        }

        final View view = convertView;

        final CustomImageViewForGridList imageView = (CustomImageViewForGridList) view.findViewById(R.id.folderImageView);
        TextView nameTextView = (TextView) view.findViewById(R.id.folderNameTextView);
        TextView dateTextView = (TextView) view.findViewById(R.id.modifyDateTextView);
        final LinearLayout bgColorLayout = (LinearLayout) view.findViewById(R.id.bgColorLayout);

        // A recycled view may still carry a thumbnail task for an earlier position in its image
        // view's tag; once cancelled, that task's onPostExecute does not run, so a late result
        // cannot overwrite this row's icon.
        if (imageView.getTag() != null) {
            ((AsyncTask) (imageView.getTag())).cancel(true);
        }

        bgColorLayout.setTag(position);

        // A trimmed name starting with a dot counts as hidden, e.g. " .nomedia" gives true; the
        // flag is passed to every setImage call for this row.
        final boolean isHiddenFile = files.get(position).getFile().getName().trim().startsWith(".");

        if (files.get(position).getFile().isDirectory()) {

            // The parent is backupFolder cut at its last "/": for "/sdcard/MyApps/Backup",
            // "/sdcard/MyApps" gets the main-folder icon and the full path gets the backup icon.
            if (files.get(position).getFile().getAbsolutePath().equals(backupFolder.substring(0, backupFolder.lastIndexOf("/")))) {

                Bitmap iconBitmap = IconLoader.loadBitmap(context, R.drawable.ic_my_app_main_folder);

                imageView.setImage(iconBitmap, 0, isHiddenFile,
                        false, false, false);

            } else if (files.get(position).getFile().getAbsolutePath().equals(backupFolder)) {

                Bitmap iconBitmap = IconLoader.loadBitmap(context, R.drawable.ic_backup_folder);

                imageView.setImage(iconBitmap, 0, isHiddenFile,
                        false, false, false);
            } else {

                Bitmap iconBitmap = IconLoader.loadBitmap(context, R.drawable.folder_icon);

                imageView.setImage(iconBitmap, 0, isHiddenFile,
                        false, false,
                        false);

            }

            // For directories the selection highlight is set here synchronously; for files the
            // same work happens in onPreExecute.
            if (files.get(position).isSelected()) {

                bgColorLayout.setBackgroundColor(0xff00fefc);

                imageView.setSelectedToDraw(true);

            } else {

                bgColorLayout.setBackgroundColor(Color.TRANSPARENT);

                imageView.setSelectedToDraw(false);

            }

        } else {

            // The task's result is a two-element array {Bitmap or null, Integer orientation}
            // handed from loadThumbnail to showThumbnail.
            AsyncTask<Void, Void, Object[]> getThumbnailTask = new AsyncTask<Void, Void, Object[]>() {

                @Override
                protected Object[] doInBackground(Void... params) {

                    return loadThumbnail(params);

                }

                @Override
                protected void onPostExecute(Object[] object) {

                    showThumbnail(object);

                }

                // onPreExecute runs on the UI thread inside execute(), so the type icon and
                // highlight are in place before getView returns; the thumbnail replaces the icon
                // later.
                @Override
                protected void onPreExecute() {

                    imageView.setImage(IconLoader.loadBitmap(context, FileUtils.getIconResource(files.get(position))), 0,
                            isHiddenFile, false, false, false);

                    if (files.get(position).isSelected()) {

                        bgColorLayout.setBackgroundColor(0xff00fefc);

                        imageView.setSelectedToDraw(true);

                    } else {

                        bgColorLayout.setBackgroundColor(Color.TRANSPARENT);

                        imageView.setSelectedToDraw(false);

                    }

                }

                protected void showThumbnail(Object params[]) {

                    try {

                        // The host state is checked again on the UI thread because it may have
                        // changed while the background load ran; if any check fails the type icon
                        // stays.
                        if (((FileManagerHomeScreen) (getContext())).isBackAllowed()
                                && ((FileManagerHomeScreen) (getContext())).isFolderViewEnabled()
                                && ((FileManagerHomeScreen) (getContext())).isReadyToExit()) {

                            // No thumbnail was produced (unsupported type, no embedded art, or a
                            // caught failure), so the icon from onPreExecute is kept.
                            if (params[0] == null) {

                                return;

                            }

                            String fileType = FileUtils.getMimeType(files.get(position).getFile().getAbsolutePath());
                            // Concatenating with "" turns a null MIME type into the text "null",
                            // so toLowerCase cannot throw and none of the branches below matches
                            // it.
                            fileType = ("" + fileType).toLowerCase();

                            // The last three setImage flags depend on the type: video passes
                            // false,true,true, audio true,false,true, application all false, and
                            // anything else false,false,true.
                            if (fileType.contains("video")) {

                                imageView.setImage((Bitmap) params[0], (Integer) params[1],
                                        isHiddenFile, false, true, true);

                            } else if (fileType.contains("audio")) {

                                imageView.setImage((Bitmap) params[0], (Integer) params[1],
                                        isHiddenFile, true, false, true);

                            } else if (fileType.contains("application")) {

                                imageView.setImage((Bitmap) params[0], (Integer) params[1],
                                        isHiddenFile, false, false, false);

                            } else {

                                imageView.setImage((Bitmap) params[0], (Integer) params[1],
                                        isHiddenFile, false, false, true);

                            }

                        }

                    } catch (Exception exception) {

                        // Catches a failed cast of getContext() or a wrong params entry, leaving
                        // the row as onPreExecute drew it.
                        exception.printStackTrace();

                    }

                }

                // Runs on the background thread and returns {bitmap or null, orientation}. The
                // orientation stays 0 unless the file is an image. Any exception leaves both
                // defaults in place.
                protected Object[] loadThumbnail(Void... params) {

                    Bitmap bitmap = null;
                    int orientation = 0;

                    try {

                        if (((FileManagerHomeScreen) (getContext())).isBackAllowed()
                                && ((FileManagerHomeScreen) (getContext())).isFolderViewEnabled()
                                && ((FileManagerHomeScreen) (getContext())).isReadyToExit()) {

                            String fileType = FileUtils.getMimeType(files.get(position).getFile().getAbsolutePath());
                            fileType = ("" + fileType).toLowerCase();

                            if (fileType.contains("image") || fileType.contains("img_vector_psd")) {

                                final BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first decode only fills in the dimensions, without
                                // allocating pixels; the second decode below uses the computed
                                // sample size.
                                options.inJustDecodeBounds = true;

                                BitmapFactory.decodeFile(files.get(position).getFile().getAbsolutePath(), options);

                                // Sample size is the longer side divided by a quarter of
                                // thumbnailSize: with thumbnailSize 400, a 4000×3000 image gives
                                // 4000 / 100 = 40, while a 300-pixel image gives 0, which the
                                // decoder treats like 1.
                                if (options.outHeight > options.outWidth) {

                                    options.inSampleSize = options.outHeight / ((int) (thumbnailSize * 0.25f));

                                } else {

                                    options.inSampleSize = options.outWidth / ((int) (thumbnailSize * 0.25f));

                                }

                                options.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeFile(files.get(position).getFile().getAbsolutePath(), options);

                                // This orientation is returned with the bitmap and becomes
                                // setImage's second argument; every other type keeps 0.
                                orientation = FileUtils.getImageOrientation(files.get(position).getFile(), context);

                            } else if (fileType.contains("audio")) {

                                metadataRetriever.setDataSource(files.get(position).getFile().getAbsolutePath());

                                try {

                                    // With no embedded picture the array is null, .length throws,
                                    // and the inner catch keeps bitmap null so the type icon
                                    // stays.
                                    byte[] embeddedImage = metadataRetriever.getEmbeddedPicture();
                                    bitmap = BitmapFactory.decodeByteArray(embeddedImage, 0, embeddedImage.length);

                                } catch (Exception exception) {

                                    // no usable embedded picture, keep the default icon

                                }

                            } else if (fileType.contains("video")) {

                                // Asks the platform for a small frame thumbnail of the video; a
                                // null result keeps the type icon.
                                bitmap = ThumbnailUtils.createVideoThumbnail(files.get(position).getFile().getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

                            } else if (fileType.contains("application")) {

                                // The file is parsed as an APK archive; when it is not one,
                                // packageInfo is null and bitmap stays null.
                                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(files.get(position).getFile().getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                                if (packageInfo != null) {

                                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;

                                    // Pointing sourceDir and publicSourceDir at the archive lets
                                    // loadIcon read the icon from this uninstalled file.
                                    if (sdkVersion >= Build.VERSION_CODES.FROYO) {

                                        applicationInfo.sourceDir = files.get(position).getFile().getAbsolutePath();
                                        applicationInfo.publicSourceDir = files.get(position).getFile().getAbsolutePath();

                                    }

                                    Drawable drawable = applicationInfo.loadIcon(packageManager);

                                    if (drawable != null) {

                                        bitmap = FileUtils.drawableToBitmap(drawable);

                                    }

                                }

                            }

                        }

                    } catch (Exception exception) {

                        exception.printStackTrace();

                    }

                    return new Object[]{bitmap, orientation};

                }

            };

            // execute() returns the task itself; keeping it in the image view's tag is what lets
            // the next getView on this recycled view cancel it.
            imageView.setTag(getThumbnailTask.execute());

        }

        // The pattern gives the abbreviated month, day, year and a 12-hour time with an AM/PM
        // marker.
        dateTextView.setText(""
                + formatDate(files.get(position).getFile().lastModified(),
                "MMM dd,yyyy hh:mm:ss a"));

        nameTextView.setText("" + files.get(position).getFile().getName());
        return view;

    }

}
