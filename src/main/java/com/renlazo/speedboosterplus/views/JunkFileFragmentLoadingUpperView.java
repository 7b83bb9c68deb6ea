package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "N MB" counter of the junk screens. A count-up follows the maximum as it grows and ends
 * once told to stop with the count at the maximum; a count-down runs to 0. While idle the counter
 * shows the maximum.
 */
public class JunkFileFragmentLoadingUpperView extends TextView {

    public interface NumberAnimationFinishListener {
        void onCountUpFinished();

        void onCountDownFinished();
    }

    private static final int IDLE = 0;
    private static final int UP = 1;
    private static final int DOWN = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NumberAnimationFinishListener listener;
    private int mode = IDLE;
    private long count;
    private long maxCount;
    private boolean stopAnimation;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            long gap = (mode == UP ? maxCount : 0) - count;
            if (gap == 0 && (mode == DOWN || stopAnimation)) {
                boolean up = mode == UP;
                mode = IDLE;
                if (up) {
                    listener.onCountUpFinished();
                } else {
                    listener.onCountDownFinished();
                }
                return;
            }
            // A tenth of the way each frame, at least 1.
            count += gap / 10 != 0 ? gap / 10 : Long.signum(gap);
            show();
            handler.postDelayed(this, 40);
        }
    };

    public JunkFileFragmentLoadingUpperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
    }

    public void setNumberAnimationFinishListener(NumberAnimationFinishListener listener) {
        this.listener = listener;
    }

    public void setMaxCount(long maxCount) {
        this.maxCount = maxCount;
        if (mode == IDLE) {
            count = maxCount;
            show();
        }
    }

    public void setStopAnimation(boolean stopAnimation) {
        this.stopAnimation = stopAnimation;
    }

    /**
     * May be called from any thread; a call during a running count-up changes nothing.
     */
    public void startCountUp() {
        begin(UP);
    }

    public void startCountDown() {
        begin(DOWN);
    }

    private void begin(final int newMode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mode != newMode) {
                    mode = newMode;
                    handler.removeCallbacks(step);
                    step.run();
                }
            }
        });
    }

    private void show() {
        setText(count + " MB");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(step);
    }
}
