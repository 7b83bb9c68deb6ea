package com.renlazo.speedboosterplus.filemanager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

/**
 * Drawable resource to Bitmap for the list and grid icons. The adapters ask for the same few icons
 * on the UI thread for every row, so each one is drawn once and kept.
 */
public class IconLoader {

    private static final LruCache<Integer, Bitmap> bitmaps = new LruCache<Integer, Bitmap>(64);

    /**
     * Works for bitmap and XML drawables alike, since the drawable is drawn into a Bitmap.
     */
    public static Bitmap loadBitmap(Context context, int drawableRes) {
        Bitmap bitmap = bitmaps.get(drawableRes);
        if (bitmap == null) {
            bitmap = FileUtils.drawableToBitmap(ContextCompat.getDrawable(context, drawableRes));
            bitmaps.put(drawableRes, bitmap);
        }
        return bitmap;
    }
}
