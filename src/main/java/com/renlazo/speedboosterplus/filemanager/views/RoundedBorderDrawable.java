/*
 * Draws a filled rounded rectangle with a 2-pixel border inside the drawable's bounds. setAlpha
 * and setColorFilter act on both paints alike, so the fill and the border change together.
 */
package com.renlazo.speedboosterplus.filemanager.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The path bar's background: a filled rounded rectangle with a thin border. A corner radius
 * larger than half the height gives fully rounded ends.
 */
public class RoundedBorderDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float cornerRadius;

    public RoundedBorderDrawable(int fillColor, int borderColor, int cornerRadius) {
        this.cornerRadius = cornerRadius;
        fillPaint.setColor(fillColor);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(getBounds());
        // The border's stroke is centred on the edge, so moving in by half its width keeps it
        // inside the bounds.
        bounds.inset(1, 1);
        // Bounds of 300 by 40 inset to a height of 38, so a corner radius of 50 is clamped to 19.
        float radius = Math.min(cornerRadius, bounds.height() / 2);
        // The fill is drawn first so the border lies over its edge.
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        canvas.drawRoundRect(bounds, radius, radius, borderPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
