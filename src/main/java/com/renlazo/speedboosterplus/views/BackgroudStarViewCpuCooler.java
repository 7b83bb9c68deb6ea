package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The CPU cooler backdrop, cool blue once the cooling is done.
 */
public class BackgroudStarViewCpuCooler extends BackgroudStarView {

    public BackgroudStarViewCpuCooler(Context context, AttributeSet attrs) {
        super(context, attrs);
        doneColor = 0xFF0D47A1;
    }
}
