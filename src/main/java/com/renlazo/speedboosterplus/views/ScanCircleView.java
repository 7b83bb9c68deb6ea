/*
 * Draws a progress ring and runs the timed fill that subclasses hear about through onProgress.
 * start replaces any running animator, and each frame turns the animated value into whole-percent
 * steps and a beam angle. onDraw paints from the progress, angle, beam and success fields. Only
 * the animator field marks a live run, so stop, isRunning and the per-frame loop all read it.
 */
package com.renlazo.speedboosterplus.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The ring of the tool screens. A run fills it from 0 to 100 percent in five seconds and reports
 * every whole percent on the way, 100 last; a beam can turn over it, and a filled centre marks
 * success.
 */
abstract class ScanCircleView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ValueAnimator animator;
    private int progress;
    private float angle;
    private boolean drawRotate;
    protected boolean drawSuccess;

    ScanCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 8);
        ringPaint.setColor(0x40FFFFFF);
        // Copies the ring's stroke style and width before recolouring; the success paint keeps the
        // default fill style.
        arcPaint.set(ringPaint);
        arcPaint.setColor(0xFF00E5FF);
        donePaint.setColor(0x6600E676);
    }

    abstract void onProgress(float progress);

    void start() {
        // Cancels the previous run first, so two animators never write progress at once.
        stop();
        progress = 0;
        final ValueAnimator run = ValueAnimator.ofInt(0, 100);
        animator = run;
        run.setDuration(5000);
        run.setInterpolator(new LinearInterpolator());
        run.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 1800 degrees over the fraction 0 to 1 is five full turns, one per second.
                angle = animation.getAnimatedFraction() * 1800;
                int value = (Integer) animation.getAnimatedValue();
                // A frame may skip values; each is reported. A listener may stop the run.
                while (progress < value && animator == run) {
                    progress++;
                    onProgress(progress);
                }
                // Clearing the field after 100 makes isRunning false once the run has finished.
                if (progress == 100) {
                    animator = null;
                }
                invalidate();
            }
        });
        run.start();
    }

    void stop() {
        ValueAnimator run = animator;
        // The field is cleared before cancel, so a per-frame loop that reached stop through
        // onProgress exits at its next check.
        animator = null;
        if (run != null) {
            run.cancel();
        }
    }

    boolean isRunning() {
        return animator != null;
    }

    public void setIsToDrawScanRotate(boolean drawRotate) {
        this.drawRotate = drawRotate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (drawSuccess) {
            canvas.drawOval(bounds, donePaint);
        }
        canvas.drawOval(bounds, ringPaint);
        // Starts at -90, the top, and sweeps 3.6 degrees per percent: at 50 it covers 180 degrees.
        canvas.drawArc(bounds, -90, 3.6f * progress, false, arcPaint);
        if (drawRotate) {
            // A 30-degree stroke in the ring's paint at the current angle; angles past 360 wrap
            // around.
            canvas.drawArc(bounds, angle, 30, false, ringPaint);
        }
    }
}
