package com.renlazo.speedboosterplus.util;

/**
 * An installed app, as the cleaning screens list it: with the junk found for it (a folder path,
 * its size in bytes) and whether it is selected for cleaning. Lists sort by app name, and entries
 * of one package end up next to each other.
 */
public class JunkAppInfo implements Comparable<JunkAppInfo> {

    private String appName;
    private String packageName;
    private boolean selected;
    private String path;
    private long size;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public int compareTo(JunkAppInfo other) {
        int byName = appName.compareToIgnoreCase(other.appName);
        return byName != 0 ? byName : packageName.compareTo(other.packageName);
    }
}
