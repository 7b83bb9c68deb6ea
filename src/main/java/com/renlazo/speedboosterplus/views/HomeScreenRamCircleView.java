/*
 * A TextView that draws its RAM ring under its own "NN%" text, both fed by showPercentage, which
 * sets the percentage field along with the text. The count-up animates that figure from 0. A boost
 * starts with startBoost, which locks out further taps and tells the listener. animateBoost then
 * counts the figure to 0 while the wave view sinks and the rocket view rises, and when it ends it
 * puts both views back and unlocks. The listener must be set before a boost, because both of its
 * calls are made without a null check.
 */
package com.renlazo.speedboosterplus.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.renlazo.speedboosterplus.filemanager.utils.FileUtils;
import com.renlazo.speedboosterplus.util.AppUiHelper;

/**
 * The home screen's RAM circle: a ring whose arc and "NN%" text show the used RAM. A boost
 * counts the figure down while the wave sinks and the rocket flies off.
 */
public class HomeScreenRamCircleView extends TextView {

    public interface RamViewAnimationListener {
        void onBoostStarted();

        void onBoostFinished();
    }

    /**
     * Shared by the count-down and both view animations so they end together.
     */
    private static final long BOOST_DURATION = 1500L;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private RamViewAnimationListener listener;
    private int percentage;
    private boolean boosting;

    public HomeScreenRamCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = AppUiHelper.dpToPx(context, 10);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x40FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF00E5FF);
        setGravity(Gravity.CENTER);
        AppUiHelper.applyBoldFont(context, this);
    }

    public void setHomeScreenRamViewAnimationListener(RamViewAnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Counts the shown figure up from 0 to the given percentage.
     */
    public void setAndAnimatePercentageTextOfRam(int percentage) {
        ValueAnimator animator = ValueAnimator.ofInt(0, percentage);
        animator.setDuration(1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showPercentage((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * A tap during a running boost is ignored.
     */
    public void startBoost() {
        if (boosting) {
            return;
        }
        // boosting is cleared only when animateBoost's count-down ends, so until then every
        // further tap returns above.
        boosting = true;
        listener.onBoostStarted();
    }

    public void animateBoost(final WaveView waveView, final HomeScreenRocketView rocketView) {
        // Counts from the figure now shown, such as 72, down to 0.
        ValueAnimator animator = ValueAnimator.ofInt(percentage, 0);
        animator.setDuration(BOOST_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                showPercentage((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing both translations puts the views back in place for the next boost.
                waveView.setTranslationY(0);
                rocketView.setTranslationY(0);
                boosting = false;
                listener.onBoostFinished();
            }
        });
        waveView.animate().translationY(waveView.getHeight()).setDuration(BOOST_DURATION);
        // Moving up by its bottom edge's position puts the rocket's bottom at the top of its
        // parent.
        rocketView.animate().translationY(-rocketView.getBottom()).setDuration(BOOST_DURATION);
        animator.start();
    }

    /**
     * Shows the RAM figure as it is now, after a boost.
     */
    public void reset() {
        setAndAnimatePercentageTextOfRam(FileUtils.getUsedRamPercentage(getContext()));
    }

    private void showPercentage(int value) {
        percentage = value;
        // setText makes the view redraw, so the arc follows every animated value.
        setText(value + "%");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        // A square of the shorter side less one stroke on each side, centred: a 300x400 view with
        // a 30-pixel stroke gives side 240 and bounds 30, 80, 270, 320.
        ringBounds.set((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
        canvas.drawOval(ringBounds, ringPaint);
        // The arc runs clockwise from the top, so 72% sweeps 259.2 degrees.
        canvas.drawArc(ringBounds, -90, 360f * percentage / 100, false, arcPaint);
        // The text is drawn last so it sits over the ring.
        super.onDraw(canvas);
    }
}
