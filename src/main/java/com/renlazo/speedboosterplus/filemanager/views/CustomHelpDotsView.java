/*
 * Draws one page dot per HELP_IMAGES entry, a constant this class gets through AdController;
 * setCurrentPage stores the page and redraws, and onDraw fills that page's dot.
 */
package com.renlazo.speedboosterplus.filemanager.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renlazo.speedboosterplus.filemanager.utils.AdController;

/**
 * One dot per help page in a row; the current page's dot is filled white, the others grey.
 */
public class CustomHelpDotsView extends View implements AdController {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int currentPage = 0;

    public CustomHelpDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each page gets an equal slot with its dot centred in it, and the radius is a quarter of
        // the slot or of the height, whichever is smaller: width 300, three pages and height 40
        // give centres 50, 150 and 250 and radius 10.
        float step = getWidth() / (float) HELP_IMAGES.length;
        float radius = Math.min(step, getHeight()) / 4;
        for (int page = 0; page < HELP_IMAGES.length; page++) {
            paint.setColor(page == currentPage ? 0xFFFFFFFF : 0x80FFFFFF);
            canvas.drawCircle(step * (page + 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
