/*
 * Fills the area under one sine wave drawn across the view's width.
 */
package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The water behind the RAM circle: a sine wave filled down to the bottom edge.
 */
public class WaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x5500B0FF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The wave's midline sits at 60 percent of the height and swings 4 percent either way.
        float level = getHeight() * 0.6f;
        float amplitude = getHeight() * 0.04f;
        path.reset();
        path.moveTo(0, getHeight());
        for (int x = 0; x <= getWidth(); x += 8) {
            // x times 4π over the width gives two full periods from edge to edge, and max(1, ...)
            // keeps a zero width from dividing by zero. Points step 8 pixels, and the closing
            // lines reach the bottom corners.
            path.lineTo(x, level + amplitude * (float) Math.sin(x * 4 * Math.PI / Math.max(1, getWidth())));
        }
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
