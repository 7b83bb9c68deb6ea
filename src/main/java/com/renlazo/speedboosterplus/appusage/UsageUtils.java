/*
 * Static helpers for the usage screens: package lookups that return a fallback instead of
 * throwing, duration and size text, and converting a day's Calendar pair into epoch-ms bounds.
 */
package com.renlazo.speedboosterplus.appusage;

import android.content.pm.PackageManager;

import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;

import java.util.Calendar;
import java.util.Locale;

public class UsageUtils {

    public static String getAppLabel(PackageManager packageManager, String packageName) {
        try {
            // When the package is not installed, the package name stands in for the label, so no
            // row is left blank.
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /** The app's uid, or -1 when it is not installed. */
    public static int getUid(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** For example 3725000 ms gives "1h 2m 5s", 65000 gives "1m 5s". */
    public static String formatDuration(long millis) {
        // Integer division drops each remainder. For example, 999 ms gives "0s", and 3605000 ms
        // gives "1h 0m 5s" because minutes are shown whenever hours are.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%dh %dm %ds", hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format(Locale.getDefault(), "%dm %ds", minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%ds", seconds);
    }

    /** For example 512 gives "512 B", 1536 gives "1.5 KB". */
    public static String formatBytes(long bytes) {
        return FileUtils.formatSize(bytes);
    }

    public static long[] toTimestamps(Calendar[] range) {
        // Expects the start and end in that order, as TimeRanges.forDay returns them; any further
        // elements are ignored.
        return new long[]{range[0].getTimeInMillis(), range[1].getTimeInMillis()};
    }
}
