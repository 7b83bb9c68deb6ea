package com.renlazo.speedboosterplus.filemanager.utils;

import com.renlazo.speedboosterplus.R;

/**
 * Implemented by many screens and adapters, which need none of its members. It holds the help
 * pager's page images and page colours, one entry per help page in the same order.
 */
public interface AdController {

    /**
     * Bitmap drawables, decoded with BitmapFactory, so they must be PNG or JPG. The last page is
     * the one a tap closes.
     */
    int[] HELP_IMAGES = {
            R.drawable.help_page_1,
            R.drawable.help_page_2,
            R.drawable.help_page_3,
            R.drawable.help_page_4
    };

    /**
     * Flat background colour of each help page, shown while its image is not loaded.
     */
    int[] HELP_COLORS = {
            0xFF1E88E5,
            0xFF43A047,
            0xFFFB8C00,
            0xFF8E24AA
    };
}
