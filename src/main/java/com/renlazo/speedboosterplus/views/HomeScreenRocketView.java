/*
 * onDraw builds a triangular nose in the top 35% and a body rectangle from there to the bottom,
 * both spanning 20% to 80% of the width: a 100x200 view gives a nose apex at 50,0 on a base at y
 * 70, and a body from x 20 to 80 and y 70 to 200.
 */
package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The rocket that flies off during a boost: a white nose cone on an orange body.
 */
public class HomeScreenRocketView extends View {

    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path nose = new Path();

    public HomeScreenRocketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bodyPaint.setColor(0xFFFF7043);
        nosePaint.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        nose.reset();
        nose.moveTo(w / 2, 0);
        nose.lineTo(w * 0.8f, h * 0.35f);
        nose.lineTo(w * 0.2f, h * 0.35f);
        nose.close();
        canvas.drawPath(nose, nosePaint);
        canvas.drawRect(w * 0.2f, h * 0.35f, w * 0.8f, h, bodyPaint);
    }
}
