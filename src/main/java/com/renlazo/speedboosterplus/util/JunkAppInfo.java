package com.renlazo.speedboosterplus.util;

/**
 * An installed app, as the cleaning screens list it.
 */
public class JunkAppInfo {

    private String appName;
    private String packageName;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
