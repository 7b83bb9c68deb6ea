package com.renlazo.speedboosterplus.filemanager.storage_analyzer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress circle shown over a screen while it works. startProgress(null) turns an arc round
 * the circle, for work of unknown length; startProgress with a key (the job's name, e.g.
 * "backupIc") fills the circle to the percent given by setValue and writes it in the middle.
 * setValue may be called from any thread.
 */
public class CustomFillingCircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int value = 0;
    private boolean running = false;
    private boolean indeterminate = true;
    private int startAngle = 0;

    public CustomFillingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress(String key) {
        indeterminate = key == null;
        value = 0;
        running = true;
        invalidate();
    }

    public void stopProgress() {
        running = false;
        invalidate();
    }

    /**
     * The percent done, 0 to 100.
     */
    public void setValue(int percent) {
        value = Math.max(0, Math.min(100, percent));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        oval.set(stroke, stroke, size - stroke, size - stroke);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x60FFFFFF);
        canvas.drawOval(oval, paint);
        paint.setColor(0xFF00ACC1);
        if (indeterminate) {
            canvas.drawArc(oval, startAngle, 90, false, paint);
            if (running) {
                startAngle = (startAngle + 12) % 360;
                postInvalidateDelayed(30);
            }
        } else {
            canvas.drawArc(oval, -90, value * 3.6f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(size / 5);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value + "%", oval.centerX(), oval.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
