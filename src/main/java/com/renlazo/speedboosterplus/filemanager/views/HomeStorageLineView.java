/*
 * Draws a storage's usage bar: setLineFillPercent stores the percent and redraws, and onDraw
 * paints a grey track across the view and a blue fill over it from the left.
 */
package com.renlazo.speedboosterplus.filemanager.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A storage's bar on the file manager's home, filled to the used part.
 */
public class HomeStorageLineView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fillPercent = 0;

    public HomeStorageLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Percent used, 0 to 100.
     */
    public void setLineFillPercent(float fillPercent) {
        this.fillPercent = fillPercent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFFCFD8DC);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xFF1E88E5);
        // The fill's width is that percent of the view's width, so 35 of 200 pixels gives 70; the
        // value is used as given.
        canvas.drawRect(0, 0, getWidth() * fillPercent / 100f, getHeight(), paint);
    }
}
