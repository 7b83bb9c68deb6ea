package com.renlazo.speedboosterplus.filemanager.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.renlazo.speedboosterplus.MainActivity;
import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.FileEntry2;
import com.renlazo.speedboosterplus.junk.HomeFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Static helpers shared by every screen: storage roots and their space, file types and icons,
 * bitmaps, the media loaders and the RAM tools.
 *
 * The SD card and USB roots are found with a Context, so refreshStorage stores them for the
 * no-argument getters. Until it has run, or while no such volume is mounted, a root is NO_VOLUME.
 */
public class FileUtils {

    /**
     * Stands for a volume that is not mounted. It is not "" because callers test
     * path.contains(root), and it names no existing folder, so that test and every path
     * comparison fail, and its space reads as 0.
     */
    public static final String NO_VOLUME = "/storage/none";

    private static final String BACKUP_FOLDER_NAME = "App Backups";

    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_AUDIO = "audio";
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_DOCUMENT = "document";
    private static final String TYPE_APK = "apk";
    private static final String TYPE_ZIP = "zip";

    private static volatile String secondaryRoot = NO_VOLUME;
    private static volatile String usbRoot = NO_VOLUME;

    // ----- storage roots -----

    /**
     * Writes the default backup folder, "<app storage path>/App Backups", when none is set yet.
     */
    public static void initialize(Context context) {
        if (PreferenceStore.getString("appsBackupFolder", context).equals("")) {
            PreferenceStore.putString("appsBackupFolder",
                    getAppStoragePath(context) + File.separator + BACKUP_FOLDER_NAME, context);
        }
    }

    /**
     * Looks for the mounted SD card and USB drive again. A volume described as USB (or, before
     * API 24, with "usb" in its path) is the USB drive; the first other one is the SD card.
     */
    public static void refreshStorage(Context context) {
        String sdCard = NO_VOLUME;
        String usb = NO_VOLUME;
        for (String root : ExtStorageUtils.getExtSdCardRoots(context)) {
            String description = root;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageManager storageManager =
                        (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume volume = storageManager.getStorageVolume(new File(root));
                if (volume != null) {
                    description = volume.getDescription(context);
                }
            }
            if (description.toLowerCase(Locale.US).contains("usb")) {
                if (usb.equals(NO_VOLUME)) {
                    usb = root;
                }
            } else if (sdCard.equals(NO_VOLUME)) {
                sdCard = root;
            }
        }
        secondaryRoot = sdCard;
        usbRoot = usb;
    }

    /**
     * The primary (internal) shared storage root, e.g. "/storage/emulated/0".
     */
    public static String getPrimaryStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The SD card root, or NO_VOLUME when there is none.
     */
    public static String getSecondaryStoragePath() {
        return secondaryRoot;
    }

    /**
     * The USB drive's root, or NO_VOLUME when there is none.
     */
    public static String getUsbStoragePath() {
        return usbRoot;
    }

    /**
     * The filesystem root.
     */
    public static String getRootPath() {
        return File.separator;
    }

    /**
     * The app's own folder on the primary storage, named after the app. The backup folder is
     * inside it.
     */
    public static String getAppStoragePath(Context context) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager())
                .toString();
        return getPrimaryStoragePath() + File.separator + appName;
    }

    // ----- space -----

    /**
     * Size in bytes of the volume holding path; 0 when the path does not exist.
     */
    public static long getTotalSpace(String path) {
        try {
            StatFs statFs = new StatFs(path);
            return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Bytes free for apps on the volume holding path; 0 when the path does not exist.
     */
    public static long getFreeSpace(String path) {
        try {
            StatFs statFs = new StatFs(path);
            return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * {total, free} bytes of the primary storage.
     */
    public static long[] internalStats() {
        return stats(getPrimaryStoragePath());
    }

    /**
     * {total, free} bytes of the SD card; zeros without a card.
     */
    public static long[] sdCardStats() {
        return stats(secondaryRoot);
    }

    /**
     * {total, free} bytes of the USB drive, looked up again first; zeros without a drive.
     */
    public static long[] usbStats(Context context) {
        refreshStorage(context);
        return stats(usbRoot);
    }

    private static long[] stats(String path) {
        return new long[]{getTotalSpace(path), getFreeSpace(path)};
    }

    public static long totalBytes(long[] stats) {
        return stats[0];
    }

    public static long usedBytes(long[] stats) {
        return stats[0] - stats[1];
    }

    /**
     * Used part as degrees of a full circle, 0 to 360. An absent volume (total 0) gives 0.
     */
    public static float sweepAngle(long[] stats) {
        if (totalBytes(stats) == 0) {
            return 0;
        }
        return usedBytes(stats) * 360f / totalBytes(stats);
    }

    /**
     * Used part in percent, 0 to 100. An absent volume (total 0) gives 0.
     */
    public static float fillPercent(long[] stats) {
        if (totalBytes(stats) == 0) {
            return 0;
        }
        return usedBytes(stats) * 100f / totalBytes(stats);
    }

    /**
     * Human-readable size with one decimal, e.g. "512 B", "1.5 KB", "12.3 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    // ----- views -----

    /**
     * Sets the text size in pixels.
     */
    public static void setScaledTextSize(TextView textView, float px) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    // ----- file types -----

    /**
     * The text from the last dot of the name, dot included and lower-cased, e.g. ".zip"; "" when
     * the name has no dot.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int index = name.lastIndexOf('.');
        if (index == -1) {
            return "";
        }
        return name.substring(index).toLowerCase(Locale.US);
    }

    /**
     * MIME type from the extension, e.g. "image/jpeg"; null for an unknown extension or none.
     */
    public static String getMimeType(String path) {
        String extension = getExtension(path);
        if (extension.length() < 2) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
    }

    /**
     * Icon of a file by its type.
     */
    public static int getIconResource(File file) {
        String type = getType(file.getAbsolutePath());
        if (TYPE_APK.equals(type)) {
            return R.drawable.icon_apk;
        } else if (TYPE_IMAGE.equals(type)) {
            return R.drawable.icon_image;
        } else if (TYPE_AUDIO.equals(type)) {
            return R.drawable.icon_audio;
        } else if (TYPE_VIDEO.equals(type)) {
            return R.drawable.icon_video;
        } else if (TYPE_DOCUMENT.equals(type)) {
            return R.drawable.icon_document;
        } else if (TYPE_ZIP.equals(type)) {
            return R.drawable.icon_zip;
        }
        return R.drawable.unknown_file_icon;
    }

    public static int getIconResource(FileEntry2 entry) {
        return getIconResource(entry.getFile());
    }

    /**
     * One of the TYPE_ values, or null for any other file.
     */
    private static String getType(String path) {
        String mimeType = getMimeType(path);
        if (mimeType == null) {
            return null;
        } else if (mimeType.equals("application/vnd.android.package-archive")) {
            return TYPE_APK;
        } else if (mimeType.equals("application/zip")) {
            return TYPE_ZIP;
        } else if (mimeType.startsWith("image/")) {
            return TYPE_IMAGE;
        } else if (mimeType.startsWith("audio/")) {
            return TYPE_AUDIO;
        } else if (mimeType.startsWith("video/")) {
            return TYPE_VIDEO;
        } else if (mimeType.startsWith("text/")
                || mimeType.equals("application/pdf")
                || mimeType.equals("application/rtf")
                || mimeType.equals("application/msword")
                || mimeType.startsWith("application/vnd.ms-")
                || mimeType.startsWith("application/vnd.openxmlformats-officedocument.")
                || mimeType.startsWith("application/vnd.oasis.opendocument.")) {
            return TYPE_DOCUMENT;
        }
        return null;
    }

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) that the image's EXIF orientation asks
     * for; 0 when it has none or cannot be read.
     */
    public static int getImageOrientation(File file, Context context) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // ----- bitmaps -----

    /**
     * Draws any drawable, e.g. an adaptive app icon, into a Bitmap of its intrinsic size (1 px
     * for a drawable without one). A BitmapDrawable gives its own bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes a bitmap drawable scaled down by a power of two while both sides stay at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Bitmap of a drawable resource, as the store list's app icons are given.
     */
    public static Bitmap decodeIconBitmap(int iconRes, Resources resources) {
        return drawableToBitmap(ResourcesCompat.getDrawable(resources, iconRes, null));
    }

    // ----- loaders -----

    /**
     * Documents (text, PDF, office files) anywhere under dir; empty for "" or a missing folder.
     */
    public static Vector<FileEntry2> loadDocuments(Context context, String dir) {
        Vector<FileEntry2> found = new Vector<FileEntry2>();
        collect(new File(dir), TYPE_DOCUMENT, found);
        return found;
    }

    /**
     * Audio files on the storage that key names: "loadFomInternal", "loadFromExternal" or
     * "loadFromUsbStorage". Any other key gives an empty list.
     */
    public static Vector<FileEntry2> loadMusic(Context context, String key) {
        return loadFromStorage(key, TYPE_AUDIO);
    }

    /**
     * Image files on the storage that key names, as for loadMusic.
     */
    public static Vector<FileEntry2> loadImages(Context context, String key) {
        return loadFromStorage(key, TYPE_IMAGE);
    }

    /**
     * Video files on the storage that key names, as for loadMusic.
     */
    public static Vector<FileEntry2> loadVideos(Context context, String key) {
        return loadFromStorage(key, TYPE_VIDEO);
    }

    /**
     * APK files on the storage that key names, as for loadMusic; "loadFromEveryWhere" searches
     * the primary storage, the SD card and the USB drive.
     */
    public static Vector<FileEntry2> findApkFiles(Context context, String key) {
        return loadFromStorage(key, TYPE_APK);
    }

    private static Vector<FileEntry2> loadFromStorage(String key, String type) {
        Vector<FileEntry2> found = new Vector<FileEntry2>();
        if (key.equals("loadFomInternal") || key.equals("loadFromEveryWhere")) {
            collect(new File(getPrimaryStoragePath()), type, found);
        }
        if (key.equals("loadFromExternal") || key.equals("loadFromEveryWhere")) {
            collect(new File(secondaryRoot), type, found);
        }
        if (key.equals("loadFromUsbStorage") || key.equals("loadFromEveryWhere")) {
            collect(new File(usbRoot), type, found);
        }
        return found;
    }

    /**
     * Adds every file of the type under dir, walking all subfolders.
     */
    private static void collect(File dir, String type, Vector<FileEntry2> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, type, found);
            } else if (type.equals(getType(file.getAbsolutePath()))) {
                found.add(new FileEntry2(file));
            }
        }
    }

    /**
     * Bytes of a file, or of everything under a folder.
     */
    public static long getFolderSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    // ----- RAM and home screen -----

    /**
     * Share of the device RAM in use, 0 to 100.
     */
    public static int getUsedRamPercentage(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return (int) ((memoryInfo.totalMem - memoryInfo.availMem) * 100 / memoryInfo.totalMem);
    }

    /**
     * Kills the background processes of every other installed package.
     */
    public static void freeRam(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if (!packageInfo.packageName.equals(context.getPackageName())) {
                activityManager.killBackgroundProcesses(packageInfo.packageName);
            }
        }
    }

    /**
     * The battery saver stops the other apps' background processes, as freeRam does.
     */
    public static void optimize(Context context) {
        freeRam(context);
    }

    /**
     * After the boost dialog closes, the home screen's RAM circle is reset. The dialog calls this
     * on dismiss and again on cancel; the reset is the same both times.
     */
    public static void onBoostDialogClosed(MainActivity activity) {
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("home");
        if (home != null && home.getView() != null) {
            ((HomeFragment) home).resetRamView();
        }
    }

    /**
     * Called when the junk clean has finished. The cleaning circle then shows the result and its
     * own home button returns to the home screen, whose view is built again with fresh values,
     * so nothing is left to do here.
     */
    public static void onCleanFinished(Activity activity) {
    }
}
