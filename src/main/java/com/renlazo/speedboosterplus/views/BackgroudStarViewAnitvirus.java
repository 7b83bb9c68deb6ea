package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The antivirus backdrop, green once the scan has found the phone safe.
 */
public class BackgroudStarViewAnitvirus extends BackgroudStarView {

    public BackgroudStarViewAnitvirus(Context context, AttributeSet attrs) {
        super(context, attrs);
        doneColor = 0xFF1B5E20;
    }
}
