package com.renlazo.speedboosterplus.filemanager.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The clipboard's file icon: the list and grid icon view under the name the clipboard uses, with
 * only the thumbnail flag of its marks.
 */
public class CustmImgViewForRiteSideList extends CustomImageViewForGridList {

    public CustmImgViewForRiteSideList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A thumbnail fills the view; an icon fits inside it. A null bitmap draws nothing.
     */
    public void setImage(Bitmap bitmap, int rotation, boolean thumbnail) {
        setImage(bitmap, rotation, false, false, false, thumbnail);
    }
}
