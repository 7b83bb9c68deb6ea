/*
 * setBatteryPercentage stores the charge and redraws, and onDraw paints one bar whose top sits at
 * the uncharged share of the height, over a translucent white background that shows the empty
 * part.
 */
package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery, filled from the bottom to the charge: green, or red at 20% and below.
 */
public class BatteryManagerBatteryView extends View {

    private final Paint paint = new Paint();
    private int percentage;

    public BatteryManagerBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0x40FFFFFF);
    }

    public void setBatteryPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(percentage <= 20 ? 0xFFE53935 : 0xFF43A047);
        // Height 200 at 35% puts the top at 130, a 70-pixel fill.
        canvas.drawRect(0, getHeight() * (100 - percentage) / 100f, getWidth(), getHeight(), paint);
    }
}
