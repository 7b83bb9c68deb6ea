/*
 * Draws a storage's usage ring: setImageBit picks and loads the centre icon, and setSweepAngle
 * stores the used degrees. onDraw paints a grey full track, the blue used arc over it, then the
 * icon if it loaded.
 */
package com.renlazo.speedboosterplus.filemanager.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renlazo.speedboosterplus.R;
import com.renlazo.speedboosterplus.filemanager.utils.IconLoader;

/**
 * A storage's ring on the file manager's home: the used part as an arc from the top, clockwise,
 * around the storage's icon.
 */
public class HomeStorageCircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private Bitmap icon;
    private float sweepAngle = 0;

    public HomeStorageCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * The icon in the middle: 5656 device storage, 8787 SD card, 303 USB storage.
     */
    public void setImageBit(int code) {
        // Any code other than 8787 and 303 gets the device icon.
        int drawable = code == 8787 ? R.drawable.ic_storage_sd_card
                : code == 303 ? R.drawable.ic_storage_usb : R.drawable.ic_storage_device;
        icon = IconLoader.loadBitmap(getContext(), drawable);
        invalidate();
    }

    /**
     * Degrees used, 0 to 360.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        paint.setStrokeWidth(stroke);
        // The ring is inset by a whole stroke inside the largest centred square: a 200x300 view
        // gives size 200, stroke 20 and a ring from 20 to 180 across, moved down 50 to y 70 to
        // 230.
        ring.set(stroke, stroke, size - stroke, size - stroke);
        ring.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        paint.setColor(0xFFCFD8DC);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(0xFF1E88E5);
        canvas.drawArc(ring, -90, sweepAngle, false, paint);
        if (icon != null) {
            // The icon is a square whose side is two fifths of size, 80 for a size of 200, centred
            // in the ring.
            float half = size / 5;
            RectF middle = new RectF(ring.centerX() - half, ring.centerY() - half,
                    ring.centerX() + half, ring.centerY() + half);
            canvas.drawBitmap(icon, null, middle, null);
        }
    }
}
