package com.renlazo.speedboosterplus;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry to Glide: image loads are tied to the activity's life.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static RequestManager with(FragmentActivity activity) {
        return Glide.with(activity);
    }
}
