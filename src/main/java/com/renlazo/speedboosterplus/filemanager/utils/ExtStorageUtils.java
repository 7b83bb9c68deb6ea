package com.renlazo.speedboosterplus.filemanager.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the removable volumes (SD card, USB drive) through the app's own folder on each mounted
 * volume.
 */
public class ExtStorageUtils {

    /**
     * True when the file lies on a volume other than the primary storage.
     */
    public static boolean isOnExtSdCard(Context context, File file) {
        String path = file.getAbsolutePath();
        for (String root : getExtSdCardRoots(context)) {
            if (path.equals(root) || path.startsWith(root + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Root paths of the mounted volumes other than the primary one. getExternalFilesDirs gives
     * the primary volume first and then one "<root>/Android/data/<package>/files" folder per other
     * volume, or null for a volume that is not available; the root is the part before
     * "/Android/data".
     */
    static List<String> getExtSdCardRoots(Context context) {
        List<String> roots = new ArrayList<String>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String path = dirs[i].getAbsolutePath();
                int index = path.lastIndexOf("/Android/data");
                if (index > 0) {
                    roots.add(path.substring(0, index));
                }
            }
        }
        return roots;
    }
}
