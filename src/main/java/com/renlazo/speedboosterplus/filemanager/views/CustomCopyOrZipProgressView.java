package com.renlazo.speedboosterplus.filemanager.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress bar of the copy, zip and unzip dialogs. setValue is called from the background
 * task, so it only stores the value and asks for a redraw.
 */
public class CustomCopyOrZipProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int value = 0;
    private volatile boolean running = false;

    public CustomCopyOrZipProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        value = 0;
        running = true;
        invalidate();
    }

    public void stop() {
        running = false;
        postInvalidate();
    }

    /**
     * Percent done, 0 to 100.
     */
    public void setValue(int percent) {
        value = Math.max(0, Math.min(100, percent));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFF455A64);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(running ? 0xFF00C853 : 0xFF90A4AE);
        canvas.drawRect(0, 0, getWidth() * value / 100f, getHeight(), paint);
    }
}
