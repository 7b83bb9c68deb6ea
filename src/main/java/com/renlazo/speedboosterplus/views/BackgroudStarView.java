package com.renlazo.speedboosterplus.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renlazo.speedboosterplus.R;

/**
 * The tool screens' backdrop, one colour. The tool screens switch it between their start colour
 * and their done colour.
 */
public class BackgroudStarView extends View {

    protected int startColor;
    protected int doneColor;
    private int bgColor;

    public BackgroudStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startColor = getResources().getColor(R.color.main_screen_bg_color);
        doneColor = startColor;
        setBgColor(startColor);
    }

    public void setBgColor(int color) {
        bgColor = color;
        setBackgroundColor(color);
    }

    /**
     * Fades from the current colour to the given one.
     */
    public void changeColor(int color) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), bgColor, color);
        animator.setDuration(700);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setBgColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void setChangeColor(boolean done) {
        changeColor(done ? doneColor : startColor);
    }
}
