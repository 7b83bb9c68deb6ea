package com.renlazo.speedboosterplus.filemanager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Gives the app a second volume, the SD card, at sdCard: Robolectric itself lists one volume only.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowContextWithSdCard extends ShadowContextImpl {
    public static File sdCard;

    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        return new File[]{getExternalFilesDir(type), new File(sdCard, "Android/data/x/files")};
    }
}
